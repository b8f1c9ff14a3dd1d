/*
 * Starts two task managers directly through startManager in a class-level temporary folder,
 * "tesprio" parallel and "tesseq" sequential, then checks the order in which their tasks run.
 * RecordTask appends event names to a shared synchronized list, SeqTask appends each sequence's
 * numbers to a per-sequence list, and a latch pair holds the single pool thread of tesprio. Tests
 * read these shared records after polling for them with a ten-second limit. The last test builds a
 * TaskQueueGroup by itself, without a manager, to check what its shutDown returns and leaves
 * queued.
 */
package com.adventnet.wms.servercommon.components.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Events given to TaskExecutorService.execute reach their task: a parallel manager serves the
 * high priority queue ahead of the low one, a sequential manager keeps each sequence id in order,
 * and chain runs the task on the caller's thread.
 */
public class TaskExecutorServiceTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Pool threads append here, so tests copy it before reading.
     */
    static final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One synchronized list per sequence id, made on first use by computeIfAbsent.
     */
    static final Map<String, List<Integer>> bySeq = new ConcurrentHashMap<String, List<Integer>>();
    static final CountDownLatch blockStarted = new CountDownLatch(1);
    static final CountDownLatch release = new CountDownLatch(1);
    static volatile Thread chainThread;

    public static class RecordTask extends WmsTask {
        @Override
        public void handle(WmsEvent event) throws Exception {
            // The blocking event returns without recording, so the priority test counts exactly 18
            // names.
            if ("block".equals(event.getData("name"))) {
                blockStarted.countDown();
                release.await(10, TimeUnit.SECONDS);
                return;
            }
            handled.add((String) event.getData("name"));
        }
    }

    public static class SeqTask extends WmsTask {
        @Override
        public void handle(WmsEvent event) {
            // A chain event only records its thread, leaving bySeq to the ordering test.
            if (event.getData("chain") != null) {
                chainThread = Thread.currentThread();
                return;
            }
            bySeq.computeIfAbsent(event.getSeqID(), k -> Collections.synchronizedList(new ArrayList<Integer>()))
                    .add(Integer.parseInt((String) event.getData("n")));
        }
    }

    @BeforeClass
    public static void startManagers() throws IOException {
        File root = home.getRoot();
        // medium 4, high 1, low 4 threads: per round the high queue may hand off 9 events, the low one 3.
        write(root, "conf/taskmanager/tesprio/taskengine.conf", "eng=100,4,1,4");
        write(root, "conf/taskmanager/tesprio/eng.properties", "rec=" + RecordTask.class.getName());
        write(root, "conf/taskmanager/tesseq/taskengine.conf", "eng=100,2,1,1000,1000,10");
        write(root, "conf/taskmanager/tesseq/eng.properties", "rec=" + SeqTask.class.getName());
        // The data home passed on ends with a separator.
        String dataHome = new File(root, "data").getPath() + File.separator;
        assertTrue(TaskExecutorService.startManager(root.getPath(), dataHome, "tesprio", false, 1, 1, 60000, false, null));
        assertTrue(TaskExecutorService.startManager(root.getPath(), dataHome, "tesseq", true, 0, 0, 60000, false, null));
        // Only tesprio is started explicitly here.
        TaskExecutorService.start("tesprio");
    }

    private static void write(File root, String path, String line) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(line + "\n");
        }
    }

    private static WmsEvent event(String tm, String name, int priority) {
        WmsEvent event = new WmsEvent();
        event.putHeader("opr", "eng.rec");
        event.putHeader("tmname", tm);
        event.putHeader("priority", Integer.toString(priority));
        event.putData("name", name);
        return event;
    }

    @Test
    public void highPriorityEventsOvertakeEarlierLowOnes() throws Exception {
        // The only pool thread is held, so everything below waits in the engine's queues.
        TaskExecutorService.execute(event("tesprio", "block", 0));
        assertTrue(blockStarted.await(10, TimeUnit.SECONDS));
        // Nine low events (priority -1) are queued before nine high ones (priority 1), all behind
        // the held thread.
        for (int i = 0; i < 9; i++) {
            TaskExecutorService.execute(event("tesprio", "low" + i, -1));
        }
        for (int i = 0; i < 9; i++) {
            TaskExecutorService.execute(event("tesprio", "high" + i, 1));
        }
        release.countDown();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for all 18 names.
        while (handled.size() < 18 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<String> order = new ArrayList<String>(handled);
        assertEquals(18, order.size());
        // Every name after the last high must be a low one, and there must be at least three of
        // them.
        int lastHigh = order.indexOf("high8");
        int lowsAfter = 0;
        for (int i = lastHigh + 1; i < order.size(); i++) {
            assertTrue(order.get(i).startsWith("low"));
            lowsAfter++;
        }
        // In arrival order every low event would come first. Lows already taken in the rounds
        // before the highs arrived (up to two rounds of 3) still go first; the 9 highs then leave
        // at least one low round behind them.
        assertTrue("order " + order, lowsAfter >= 3);
        // The highs also keep their own arrival order.
        for (int i = 0; i < 8; i++) {
            assertTrue(order.indexOf("high" + i) < order.indexOf("high" + (i + 1)));
        }
    }

    @Test
    public void sequentialManagerKeepsEachSequenceInOrder() throws Exception {
        String[] seqs = {"s1", "s2", "s3", "s4", "s5"};
        // 40 rounds over 5 sequences, 200 events, interleaved so sequences compete for the pool
        // threads.
        for (int n = 0; n < 40; n++) {
            for (String seq : seqs) {
                WmsEvent event = event("tesseq", seq + n, 0);
                event.putHeader("seqID", seq);
                event.putData("n", Integer.toString(n));
                TaskExecutorService.execute(event);
            }
        }
        long end = System.currentTimeMillis() + 10000;
        // Polls until all 200 numbers are recorded or 10 seconds pass.
        while (System.currentTimeMillis() < end && total() < 200) {
            Thread.sleep(20);
        }
        for (String seq : seqs) {
            List<Integer> got = new ArrayList<Integer>(bySeq.get(seq));
            List<Integer> expected = new ArrayList<Integer>();
            for (int n = 0; n < 40; n++) {
                expected.add(n);
            }
            // The sequence id is the message, so a failure names the sequence out of order.
            assertEquals(seq, expected, got);
        }
    }

    @Test
    public void chainRunsTheTaskOnTheCallersThread() {
        WmsEvent event = event("tesseq", "chained", 0);
        event.putHeader("seqID", "c1");
        event.putData("chain", "true");
        // chain returns true, and the task is expected to have run on this test's thread.
        assertTrue(TaskExecutorService.chain(event));
        assertSame(Thread.currentThread(), chainThread);
    }

    @Test
    public void queueGroupShutDownLeavesTheNextEventQueued() throws Exception {
        String dataHome = new File(home.getRoot(), "groupdata").getPath() + File.separator;
        TaskQueueGroup group = new TaskQueueGroup(dataHome, "tesgroup", "eng", "", 1, 0, 0, 100, false);
        group.add(event("tesgroup", "first", 0));
        group.add(event("tesgroup", "second", 0));
        long end = System.currentTimeMillis() + 10000;
        // Waits until only one event is left queued, meaning "first" has been taken out.
        while (group.size() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // "first" waits in the slot and the allocator waits for it to be taken
        Thread.sleep(100);
        // shutDown hands back the event still waiting in the slot, "first", and "second" stays in
        // the queue, so size is still 1 after 200 ms.
        assertEquals("first", group.shutDown().getData("name"));
        Thread.sleep(200);
        assertEquals(1, group.size());
    }

    /**
     * Sums the recorded numbers over all sequences.
     */
    private static int total() {
        int total = 0;
        for (List<Integer> list : bySeq.values()) {
            total += list.size();
        }
        return total;
    }
}
