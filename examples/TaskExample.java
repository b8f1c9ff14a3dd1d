import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WMSTPExecutorFactory;
import com.adventnet.wms.servercommon.logging.ExternalLogger;
import com.adventnet.wms.servercommon.logging.util.ZohoLogsConstants;
import com.adventnet.wms.servercommon.taskengine.WmsTask;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.wms.asyncweb.server.AsyncWebServer;

import java.util.List;
import java.util.logging.Logger;

/**
 * The application's part of the task managers and pools: the task classes that the shipped conf
 * names (serverhome/conf/taskmanager, taskengine, wmstpexecutor.properties, elogger.properties)
 * and the calls that hand them work. main starts the program as AsyncWebServer does, then gives
 * events to the started task managers and objects to the started pools; the server keeps running
 * for the /runtime calls.
 *
 *   java -Dserver.home=<copy of serverhome> -cp <classes>:<examples> TaskExample
 */
public class TaskExample {

	private static final Logger LOGGER = Logger.getLogger(TaskExample.class.getName());

	/**
	 * Task of the parallel manager "default", the sequential manager "sequential" and the legacy
	 * engine "legacy": logs each event with the request id the engine attached to the thread.
	 */
	public static class PrintTask extends WmsTask {
		@Override
		public void handle(WmsEvent event) {
			LOGGER.info("task " + event.getOpr() + " manager " + event.getManager() + " seq " + event.getSeqID() + " text "
					+ event.getData("text") + " fields " + LogClientThreadLocal.getCustomFields(ZohoLogsConstants.LOGTYPE)
					+ " on " + Thread.currentThread().getName());
		}

		@Override
		public void handle(List<Object> events) {
			LOGGER.info("deferred batch of " + events.size() + " events on " + Thread.currentThread().getName());
		}
	}

	/**
	 * Task of the pools in wmstpexecutor.properties: gets each object given to
	 * WMSTPExecutorFactory.execute.
	 */
	public static class PoolTask implements com.adventnet.wms.servercommon.components.executor.WmsTask {
		@Override
		public void handle(Object event) {
			LOGGER.info("pool item " + event + " on " + Thread.currentThread().getName());
		}
	}

	/**
	 * The external event logger of elogger.properties: one line per event the task managers
	 * delegate, chain or finish.
	 */
	public static class EventLog implements ExternalLogger {
		private static final Logger EVENTS = Logger.getLogger("externalevents");

		@Override
		public void logEvent(String reqid, String rpath, String opr, String rkey, String state, String prd, String level) {
			EVENTS.info(state + " opr " + opr + " reqid " + reqid + " rkey " + rkey + " prd " + prd);
		}

		@Override
		public void logEvent(String reqid, String rpath, String opr, String rkey, String state, String prd, long queueTime, long processingTime, String thread) {
			EVENTS.info(state + " opr " + opr + " reqid " + reqid + " queued " + queueTime + " ms processed " + processingTime + " ms");
		}

		@Override
		public String messageMasker(String message) {
			return message;
		}
	}

	private static WmsEvent event(String manager, String opr, String text) {
		WmsEvent event = new WmsEvent();
		if (manager != null) {
			event.putHeader("tmname", manager);
		}
		event.putHeader("opr", opr);
		event.putData("text", text);
		event.putData("reqid", "req-" + text);
		return event;
	}

	public static void main(String[] args) throws Exception {
		AsyncWebServer.main(args);

		for (int i = 0; i < 3; i++) {
			WMSTPExecutorFactory.execute("example-buffered", "buffered-" + i);
			WMSTPExecutorFactory.execute("example-plain", "plain-" + i);
		}

		// parallel manager: priority 1 is high, -1 low, anything else medium
		WmsEvent high = event("default", "default.print", "parallel-high");
		high.putHeader("priority", "1");
		TaskExecutorService.execute(high);
		TaskExecutorService.execute(event("default", "default.print", "parallel-medium"));

		// sequential manager: events of one seqID run one after another, in order
		for (int i = 0; i < 3; i++) {
			WmsEvent seq = event("sequential", "default.print", "seq-" + i);
			seq.putHeader("seqID", "room1");
			TaskExecutorService.execute(seq);
		}

		// no manager: the legacy taskengine.TaskManager (conf/taskengine)
		TaskExecutorService.execute(event(null, "legacy.print", "legacy"));

		// chain: the task runs now, on this thread
		WmsEvent chained = event("default", "default.print", "chained");
		LOGGER.info("chain returned " + TaskExecutorService.chain(chained));
	}
}
