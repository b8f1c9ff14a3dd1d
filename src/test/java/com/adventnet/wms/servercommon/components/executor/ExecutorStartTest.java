/*
 * Starts the executor components once, in the start's order, from a temporary server home whose
 * conf files this class writes, then drives them from outside. Events go in through
 * TaskExecutorService.execute, pool items through WMSTPExecutorFactory.execute, and admin
 * operations through RuntimeAdmin.getInfo by way of ask. The task classes here record what ran
 * into static maps and queues, and latch pairs let a test hold a worker while it queues or drains
 * events. All tests share the started managers and the same static records, so each test uses its
 * own event names and sequence ids. Results are awaited by polling, with a limit of about ten
 * seconds.
 */
package com.adventnet.wms.servercommon.components.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.logging.ExternalLogger;
import com.adventnet.wms.servercommon.logging.asynclogs.AsyncLogger;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsConstants;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsUtil;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.taskengine.WmsTask;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pools, task managers, legacy engine, logging hooks and runtimes as the program's start sets
 * them up from a server home's conf (AsyncWebServer.initializeComponents), asked through
 * RuntimeAdmin as /runtime does.
 */
public class ExecutorStartTest {

    /** name of each handled event -> "thread|reqid field"; batches as "batch:<size>". */
    static final Map<String, String> handled = new ConcurrentHashMap<String, String>();
    /**
     * One "item|thread name" entry for each item PoolTask handles.
     */
    static final BlockingQueue<String> poolItems = new LinkedBlockingQueue<String>();
    /**
     * One "state opr reqid" entry for each call into Hook.
     */
    static final BlockingQueue<String> hooked = new LinkedBlockingQueue<String>();
    /**
     * holdStarted and release go together: the "hold" event counts down the first, then blocks its
     * worker on the second for up to 10 seconds.
     */
    static final CountDownLatch holdStarted = new CountDownLatch(1);
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * A second pair for "isohold", because a CountDownLatch counts down only once and the first
     * pair may already be spent.
     */
    static final CountDownLatch isoHoldStarted = new CountDownLatch(1);
    static final CountDownLatch isoRelease = new CountDownLatch(1);

    /**
     * The thread that ran the "error" event, volatile so the test thread sees it once set.
     */
    static volatile Thread failedWorker;

    /**
     * Task of the taskengine package. For a single event it records the thread name and the reqid
     * custom log field of that thread; for a batch it records the batch size.
     */
    public static class RecTask extends WmsTask {
        @Override
        public void handle(WmsEvent event) throws Exception {
            // An Error, not an Exception, so the worker thread itself is ended.
            if ("error".equals(event.getData("name"))) {
                failedWorker = Thread.currentThread();
                throw new Error("task fails with an Error");
            }
            if ("hold".equals(event.getData("name"))) {
                holdStarted.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            if ("isohold".equals(event.getData("name"))) {
                isoHoldStarted.countDown();
                isoRelease.await(10, TimeUnit.SECONDS);
            }
            // The reqid is read from the thread's custom log fields, not from the event; the
            // legacy test expects "req-legacy" there.
            handled.put((String) event.getData("name"), Thread.currentThread().getName() + "|"
                    + LogClientThreadLocal.getCustomFields(ZohoLogsConstants.LOGTYPE).get(ZohoLogsConstants.C_EVENT_REQID));
        }

        @Override
        public void handle(List<Object> events) {
            // Keyed by the sequence id of the first event, so a sequence test can wait for
            // "batch:<seqid>".
            handled.put("batch:" + ((WmsEvent) events.get(0)).getSeqID(), Integer.toString(events.size()));
        }
    }

    /**
     * Implements the executor package's WmsTask, a different type from the taskengine WmsTask
     * imported above, hence the full name.
     */
    public static class PoolTask implements com.adventnet.wms.servercommon.components.executor.WmsTask {
        @Override
        public void handle(Object item) {
            poolItems.add(item + "|" + Thread.currentThread().getName());
        }
    }

    /**
     * Named in elogger.properties below; every logEvent call records state, opr and reqid into
     * hooked.
     */
    public static class Hook implements ExternalLogger {
        @Override
        public void logEvent(String reqid, String rpath, String opr, String rkey, String state, String prd, String level) {
            hooked.add(state + " " + opr + " " + reqid);
        }

        @Override
        public void logEvent(String reqid, String rpath, String opr, String rkey, String state, String prd, long queued, long took, String thread) {
            hooked.add(state + " " + opr + " " + reqid);
        }

        @Override
        public String messageMasker(String message) {
            return message;
        }
    }

    @BeforeClass
    public static void start() throws IOException {
        // A fresh temporary home; server.home is set before any initialize call reads conf.
        File home = Files.createTempDirectory("tesstart").toFile();
        System.setProperty("server.home", home.getPath());
        String rec = RecTask.class.getName();
        // Two pools both running PoolTask; only t-buffered carries the extra true flag, and the
        // pool test expects its tpinfo to report BufferedQueueSize.
        write(home, "conf/wmstpexecutor.properties", "t-buffered=1,2,60000," + PoolTask.class.getName() + ",2,true\n"
                + "t-plain=1,2,60000," + PoolTask.class.getName() + ",5");
        write(home, "conf/taskengine/taskengine.conf", "old=100,1");
        write(home, "conf/taskengine/old.properties", "rec=" + rec);
        // Three managers, par, seq and spare, each given one engine "eng" below whose "rec" task
        // is RecTask.
        write(home, "conf/taskmanager/taskmanager.conf", "par=-1,false,1,1,60000,false\nseq=-1,true,0,0,60000,false\nspare=-1,false,1,2,60000,false");
        write(home, "conf/taskmanager/spare/taskengine.conf", "eng=100,1,1,1");
        write(home, "conf/taskmanager/spare/eng.properties", "rec=" + rec);
        write(home, "conf/taskmanager/par/taskengine.conf", "eng=100,1,1,1");
        write(home, "conf/taskmanager/par/eng.properties", "rec=" + rec);
        write(home, "conf/taskmanager/seq/taskengine.conf", "eng=100,1,1,1000,1000,10");
        // RecTask is also registered as "batch", with extra values, for the seq tests that send
        // eng.batch.
        write(home, "conf/taskmanager/seq/eng.properties", "rec=" + rec + "\nbatch=" + rec + ",300,100,50");
        write(home, "conf/elogger.properties", "externallogger=" + Hook.class.getName());
        // One core and one max thread, so the async logger test can name the single processing
        // thread.
        write(home, "conf/asynclogs.properties", "corepoolsize=1\nmaxpoolsize=1\nqueuesize=10");
        write(home, "conf/runtime.properties", "# fixed keys only");
        // Read by generateBlogInfo; the componentsblog runtime is expected to answer "sc-label"
        // for ServerCommon.
        write(home, "blog/zohowms_servercommon.txt", "BuildLabel=sc-label\nbuild-timestamp=1");
        // the start's order: blog labels, per-thread log fields, pools, legacy engine, task managers, runtimes
        ComponentsBlogRuntime.generateBlogInfo();
        ZohoLogsUtil.enableCustomFields();
        // Each initialize returns true on success, so setup stops at the first component that
        // fails to start.
        assertTrue(WMSTPExecutorFactory.initialize());
        assertTrue(com.adventnet.wms.servercommon.taskengine.TaskManager.initialize());
        assertTrue(TaskExecutorService.initialise());
        assertTrue(RuntimeAdmin.initialize(null, home.getPath()));
    }

    /**
     * Makes missing parent directories, overwrites any existing file and ends the text with a
     * newline.
     */
    private static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text + "\n");
        }
    }

    /**
     * A null tm leaves out the tmname header, which the legacy test uses to reach the "old"
     * engine; reqid is always "req-" plus the name.
     */
    private static WmsEvent event(String tm, String opr, String name) {
        WmsEvent event = new WmsEvent();
        if (tm != null) {
            event.putHeader("tmname", tm);
        }
        event.putHeader("opr", opr);
        event.putData("name", name);
        event.putData("reqid", "req-" + name);
        return event;
    }

    /**
     * Returns null when the name is not handled within 10 seconds, so callers can assert either
     * presence or absence.
     */
    private static String waitFor(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!handled.containsKey(name) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return handled.get(name);
    }

    /** One runtime asked as /runtime asks RuntimeAdmin: its answer for the key. */
    private static Hashtable ask(String key, String... params) {
        // params come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        Hashtable<String, String> p = new Hashtable<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        Hashtable<String, Object> details = new Hashtable<String, Object>();
        details.put(key, p);
        // The request maps the runtime key to its parameters, and only that key's entry of the
        // answer is returned.
        return (Hashtable) RuntimeAdmin.getInfo(details).get(key);
    }

    @Test
    public void poolsOfTheConfRunTheirTaskAndAreTunedThroughWmstpe() throws Exception {
        assertTrue(WMSTPExecutorFactory.execute("t-buffered", "a"));
        assertTrue(WMSTPExecutorFactory.execute("t-plain", "b"));
        // The two items may finish in either order on either pool, so the first is matched by
        // pattern and the second only checked for presence.
        assertTrue(poolItems.poll(10, TimeUnit.SECONDS).matches("[ab]\\|t-(buffered|plain)_\\d+"));
        assertNotNull(poolItems.poll(10, TimeUnit.SECONDS));
        // An unknown pool name yields false.
        assertFalse(WMSTPExecutorFactory.execute("no-such-pool", "c"));
        assertTrue(((Hashtable) ask("tpinfo").get("t-buffered")).containsKey("BufferedQueueSize"));
        // Retunes t-plain; the read-back after it expects MaxPoolSize "3".
        assertEquals("Successfully Updated", ask("wmstpe", "opr", "update", "name", "t-plain", "core", "2", "max", "3").get("result"));
        assertEquals("3", ask("wmstpe", "name", "t-plain").get("MaxPoolSize"));
    }

    @Test
    public void eventWithoutManagerGoesToTheLegacyEngineWithItsLogFieldsAndHook() throws Exception {
        // With no tmname the event goes to the legacy engine "old", whose worker is expected to be
        // named TE-old-0.
        TaskExecutorService.execute(event(null, "old.rec", "legacy"));
        assertEquals("TE-old-0|req-legacy", waitFor("legacy"));
        String line;
        // Lines for other operations are skipped until one for old.rec arrives; a 10-second poll
        // that gets nothing ends the loop with null and fails the assert.
        do {
            line = hooked.poll(10, TimeUnit.SECONDS);
        } while (line != null && !line.contains("old.rec"));
        assertEquals("event_start old.rec req-legacy", line);
    }

    @Test
    public void blockedTaskDropsItsEventsUntilUnblocked() throws Exception {
        // While rec is blocked in par/eng, the "blocked" event is sent and is expected never to
        // run.
        assertEquals("Blocked Task - eng.rec", ask("tesblock", "opr", "block", "tmname", "par", "tename", "eng", "task", "rec").get("result"));
        TaskExecutorService.execute(event("par", "eng.rec", "blocked"));
        assertEquals("Unblocked Task - eng.rec", ask("tesblock", "opr", "unblock", "tmname", "par", "tename", "eng", "task", "rec").get("result"));
        TaskExecutorService.execute(event("par", "eng.rec", "unblocked"));
        assertNotNull(waitFor("unblocked"));
        // Checked only after the later "unblocked" event has been handled.
        assertNull(handled.get("blocked"));
    }

    @Test
    public void workerEndedByAnErrorOfItsTaskIsReplaced() throws Exception {
        // The spare manager takes the failing event. The loop waits up to 10 seconds for the
        // worker to be recorded, and join waits for that thread to end, so "aftererror" must be
        // run by a replacement.
        TaskExecutorService.execute(event("spare", "eng.rec", "error"));
        long end = System.currentTimeMillis() + 10000;
        while (failedWorker == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        failedWorker.join(10000);
        TaskExecutorService.execute(event("spare", "eng.rec", "aftererror"));
        assertNotNull(waitFor("aftererror"));
    }

    @Test
    public void isolatedTaskRunsOnTheIsolationPoolUntilDeisolated() throws Exception {
        // Isolation moves par/eng/rec onto a pool whose thread names contain "-par-isolation";
        // deisolate moves it back.
        ask("tesiso", "opr", "isolate", "tmname", "par", "tename", "eng", "task", "rec");
        TaskExecutorService.execute(event("par", "eng.rec", "iso"));
        assertTrue(waitFor("iso").contains("-par-isolation"));
        ask("tesiso", "opr", "deisolate", "tmname", "par", "tename", "eng", "task", "rec");
        TaskExecutorService.execute(event("par", "eng.rec", "deiso"));
        assertFalse(waitFor("deiso").contains("isolation"));
    }

    @Test
    public void drainOfAllDropsTheWaitingEventsOfEveryQueue() throws Exception {
        // "hold" occupies par's worker, so the ten events after it wait in the engine's queues.
        TaskExecutorService.execute(event("par", "eng.rec", "hold"));
        assertTrue(holdStarted.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 10; i++) {
            WmsEvent event = event("par", "eng.rec", "drained" + i);
            // Priority alternates 0 and 1, five events each; the asserts below expect both
            // eng-mpqueue and eng-hpqueue to have dropped some.
            event.putHeader("priority", Integer.toString(i % 2));
            TaskExecutorService.execute(event);
        }
        // Drains all three queues of par/eng, with count 5, while the worker is still held.
        assertEquals("Drain completed for eng-mpqueue, Drain completed for eng-hpqueue, Drain completed for eng-lpqueue",
                ask("tesdrain", "opr", "drainqueue", "tmname", "par", "tename", "eng", "queueid", "all", "count", "5").get("result"));
        // Released only after the drain; "afterdrain" shows the worker is free again.
        release.countDown();
        TaskExecutorService.execute(event("par", "eng.rec", "afterdrain"));
        assertNotNull(waitFor("afterdrain"));
        int ran = 0;
        for (int i = 0; i < 10; i++) {
            ran += handled.containsKey("drained" + i) ? 1 : 0;
        }
        // the scheduler may already have handed some to the pool; the rest, still in the queues, are dropped
        Map<String, Integer> dropped = new HashMap<String, Integer>();
        // The bq runtime keys queues by a path holding "par" + separator + "eng-"; each entry's
        // name and dropped count are strings.
        for (Object entry : ask("bq").entrySet()) {
            Map stats = (Map) ((Map.Entry) entry).getValue();
            if (((Map.Entry) entry).getKey().toString().contains("par" + File.separator + "eng-")) {
                dropped.put((String) stats.get("name"), Integer.parseInt((String) stats.get("dropped")));
            }
        }
        assertTrue(dropped.get("eng-mpqueue") > 0 && dropped.get("eng-hpqueue") > 0);
        // Each of the ten drained events either ran or was dropped, none lost, e.g. 2 ran plus 4
        // and 4 dropped.
        assertEquals(10, ran + dropped.get("eng-mpqueue") + dropped.get("eng-hpqueue"));
    }

    @Test
    public void isolatedSequenceGetsItsDeferredEventsAsOneBatch() throws Exception {
        // Events of an isolated sequence id are deferred and given to the task as batches through
        // handle(List).
        assertEquals("isolated seqid - room9", ask("seqtes", "opr", "isolate", "tmname", "seq", "tename", "eng", "seqid", "room9").get("result"));
        for (int i = 0; i < 4; i++) {
            WmsEvent event = event("seq", "eng.batch", "deferred" + i);
            event.putHeader("seqID", "room9");
            TaskExecutorService.execute(event);
            // After deferred0 to deferred2 are sent, one batch of 3 is expected; its key is
            // removed so the fourth event's batch can be awaited.
            if (i == 2) {
                assertEquals("3", waitFor("batch:room9"));
                handled.remove("batch:room9");
            }
        }
        // after a batch the sequence id is still isolated, so the next event is deferred too
        assertEquals("1", waitFor("batch:room9"));
        // list answers manager, then engine, then an "auto" map keyed by isolated sequence ids.
        Map seq = (Map) ((Map) ask("seqtes", "opr", "list").get("result")).get("seq");
        assertTrue(((Map) ((Map) seq.get("eng")).get("auto")).containsKey("room9"));
    }

    @Test
    public void unblockedEngineRunsTheEventsOfAnIsolatedSequence() throws Exception {
        // Blocks and then unblocks the whole engine while room8 is isolated; the event sent
        // afterwards through rec must still run.
        ask("seqtes", "opr", "isolate", "tmname", "seq", "tename", "eng", "seqid", "room8");
        assertEquals("Blocked TaskEngine - eng", ask("tesblock", "opr", "block", "tmname", "seq", "tename", "eng").get("result"));
        assertEquals("Unblocked TaskEngine - eng", ask("tesblock", "opr", "unblock", "tmname", "seq", "tename", "eng").get("result"));
        WmsEvent event = event("seq", "eng.rec", "afterunblock");
        event.putHeader("seqID", "room8");
        TaskExecutorService.execute(event);
        assertNotNull(waitFor("afterunblock"));
    }

    @Test
    public void expiredEventOfAnIsolatedSequenceLeavesNoIsolationBehind() throws Exception {
        // "isohold" holds the worker and "expired" gets an expiry 300 ms ahead; the 600 ms sleep
        // lets it expire while queued, so after release only "afterexpired" runs.
        ask("seqtes", "opr", "isolate", "tmname", "seq", "tename", "eng", "seqid", "room7");
        for (String name : new String[] {"isohold", "expired", "afterexpired"}) {
            WmsEvent event = event("seq", "eng.rec", name);
            event.putHeader("seqID", "room7");
            if (name.equals("expired")) {
                event.putHeader("expirytime", Long.toString(System.currentTimeMillis() + 300));
            }
            TaskExecutorService.execute(event);
            if (name.equals("isohold")) {
                assertTrue(isoHoldStarted.await(10, TimeUnit.SECONDS));
            }
        }
        Thread.sleep(600);
        isoRelease.countDown();
        assertNotNull(waitFor("afterexpired"));
        assertNull(handled.get("expired"));
        ask("seqtes", "opr", "deisolate", "tmname", "seq", "tename", "eng", "seqid", "room7");
        Map seq = (Map) ((Map) ask("seqtes", "opr", "list").get("result")).get("seq");
        // After deisolating, room7 must be gone from the auto map even though its expired event
        // was skipped.
        assertFalse(((Map) ((Map) seq.get("eng")).get("auto")).containsKey("room7"));
    }

    @Test
    public void asyncLoggerWritesThroughItsPool() throws Exception {
        BlockingQueue<String> records = new LinkedBlockingQueue<String>();
        // The AsyncLogger and the handler share the name tes.start.async; the handler records the
        // thread that publishes.
        AsyncLogger async = new AsyncLogger("tes.start.async");
        Logger.getLogger("tes.start.async").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getMessage() + "|" + Thread.currentThread().getName());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        async.info("queued line");
        // asynclogs.properties allows one thread, so the line is expected from
        // WCP/AsyncLogProcessor_1.
        assertEquals("queued line|WCP/AsyncLogProcessor_1", records.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void monitoringRuntimesAnswer() {
        assertTrue(((Map) ask("status").get("tes")).containsKey("par"));
        assertTrue(((Map) ask("testhreadstats", "opr", "poolsize").get("result")).containsKey("seq"));
        assertTrue(ask("threadinfo", "opr", "start").containsKey("Current Thread Stat"));
        assertEquals("sc-label", ask("componentsblog").get("ServerCommon"));
        // Only the servercommon blog file was written, so Common is expected as "not_found".
        assertEquals("not_found", ask("componentsblog").get("Common"));
        assertEquals("FINE", ask("loglevel", "logger", "tes.start.level", "level", "fine").get("level"));
        // Checks the JUL logger directly, beyond the runtime's own answer.
        assertEquals("FINE", Logger.getLogger("tes.start.level").getLevel().getName());
        boolean listed = false;
        for (Object name : ask("bq").keySet()) {
            // The buffered pool's queue is expected among the bq names as t-buffered_tmp.
            listed |= name.toString().contains("t-buffered_tmp");
        }
        assertTrue(listed);
        assertTrue(ask("tesdebug", "opr", "enable", "tmname", "seq", "tename", "eng", "queueid", "0", "duration", "1000").get("result").toString().startsWith("Debug enabled"));
        assertTrue(ask("wmslogger", "opr", "conf").containsKey("retentiondays"));
    }
}
