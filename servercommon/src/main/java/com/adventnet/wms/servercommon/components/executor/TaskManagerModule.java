/*
 * Plugs the task executor service into the AR process as a module: the AR manager drives prepare
 * and then perform, and polls getProgress and the status methods, each of which forwards to
 * TaskExecutorService. In drain mode prepare empties the service's queues. Otherwise it shuts the
 * service down and streams each file the service lists to the AR node over HTTP. Those uploads run
 * on a static thread pool, and a static semaphore is used to wait until all of them finish.
 * prepare and perform report their outcome through ARManager.updateStatus rather than by a return
 * value.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.util.FileUtil;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManagerModule implements ARModule {

	private static Logger logger = Logger.getLogger(TaskManagerModule.class.getName());
	private long maxARPrepareTime = -1;
	private boolean isDrain = false;
	/**
	 * Shared by all instances. Because the work queue is unbounded, the pool never grows beyond
	 * its 20 core threads, and extra transfers wait in the queue.
	 */
	private static ThreadPoolExecutor tpe = new ThreadPoolExecutor(20, 40, 1L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Replaced on every transferFiles call; TransferFiles tasks release permits into whichever
	 * instance is current when they finish.
	 */
	private static Semaphore semaphore;

	/**
	 * Defaults to shutdown-and-transfer mode, not drain mode.
	 */
	public TaskManagerModule() {
		this(false);
	}

	/**
	 * Values outside 1..119999 ms are ignored, so the field stays -1 and getMaximumPrepareTime
	 * falls back to two minutes; for example, 150000 gives 120000. This constructor always leaves
	 * drain mode off.
	 */
	public TaskManagerModule(long maxARPrepareTime) {
		if (maxARPrepareTime > 0 && maxARPrepareTime < 120000) {
			this.maxARPrepareTime = maxARPrepareTime;
		}
	}

	public TaskManagerModule(boolean isDrain) {
		this.isDrain = isDrain;
	}

	@Override
	public boolean init(int serverMode) {
		return true;
	}

	// either drains all the queues or shuts down the threads and transfers the TES files
	@Override
	public void prepare() {
		// status is true only when the service call succeeded; false is reported as PREPARE_FAILED
		// with the "TES not initialized" message.
		Boolean status;
		String statusMessage = "";
		if (isDrain) {
			status = TaskExecutorService.drain();
			if (status) {
				statusMessage = TaskExecutorService.getAll().size() + " managers drained ";
			} else {
				statusMessage = "TES not initialized";
			}
		} else {
			status = TaskExecutorService.shutdown(true);
			if (status) {
				// Files are sent only after shutdown succeeds, and the transfer outcome does not
				// change the status reported below.
				transferFiles();
				statusMessage = TaskExecutorService.getTotalPoolSize() + "/" + TaskExecutorService.getTotalPoolSize() + " threads Shutdown ";
			} else {
				statusMessage = "TES not initialized";
			}
		}
		// Failures of updateStatus are logged at FINE only, so prepare does not throw from here.
		if (status) {
			try {
				ARManager.updateStatus(this, ARManager.PREPARE_SUCCESS, statusMessage);
			} catch (Exception e) {
				logger.log(Level.FINE,"NS--> Exception while calling updateStatus",e);
			}
		} else {
			try {
				ARManager.updateStatus(this, ARManager.PREPARE_FAILED, statusMessage);
			} catch (Exception e) {
				logger.log(Level.FINE,"NS--> Exception while calling updateStatus",e);
			}
		}
	}

	@Override
	public void perform() {
		try {
			// The perform phase has nothing to do, so success is reported at once.
			ARManager.updateStatus(this, ARManager.PERFORM_SUCCESS, "No Operation");
		} catch (Exception e) {
			logger.log(Level.FINE,"NS--> Exception while calling updateStatus inside TaskManagerModule",e);
		}

	}

	@Override
	public void onComplete(int serverMode) {

	}

	@Override
	public Map<String, String> getProgress() {
		return TaskExecutorService.getShutdownProgress(isDrain);
	}

	@Override
	public int getExecutionType() {
		return 2;
	}

	@Override
	public int getModuleId() {

		return 102;
	}

	@Override
	public String getModuleName() {
		return "TaskExecutorService";
	}

	@Override
	public Hashtable<String, Object> getStatus(int serverMode) {
		return TaskExecutorService.getShutdownStatus(isDrain);
	}

	@Override
	public Hashtable<String, Object> getDetailedStatus(int serverMode) {

		return TaskExecutorService.getDetailedShutdownStatus(isDrain);
	}

	@Override
	public void abort() {
		// Acts only while a shutdown is in progress, and then clears the service's isInitialized
		// flag.
		if (TaskExecutorService.isShutDownInProgress) {
			logger.info("VS --> TaskManagerModule abort called");
			TaskExecutorService.isInitialized = false;
		}
	}

	@Override
	public long getMaximumPrepareTime() {
		if (maxARPrepareTime != -1) {
			return maxARPrepareTime;
		}
		// Default prepare budget of 120000 ms.
		return 2 * 60 * 1000;
	}

	@Override
	public long getMaximumPerformTime() {

		return 3 * 1000;
	}

	/**
	 * Uploads one file to the AR node's /ar/filetransfer endpoint and releases one permit of the
	 * shared semaphore when done, whatever the outcome.
	 */
	private static class TransferFiles implements Runnable {
		File file = null;
		long startTime;

		public TransferFiles(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			try {
				startTime = System.currentTimeMillis();
				int streamSize = 32768;
				String url = "http://" + ARManager.getARIp() + ":" + ARManager.getGACPort() + "/ar/filetransfer";
				String filePath = file.getPath();
				// Missing or empty files are skipped without a request; the finally block still
				// releases the permit, so the waiter is not held up.
				if (!file.exists()) {
					logger.info("TESAR--> Skipping file transfer for file=" + filePath + " as file does not exist.");
					return;
				}
				if (file.length() == 0) {
					logger.info("TESAR--> Skipping file transfer for file=" + filePath + " as file length is zero");
					return;
				}
				HttpConnection con = new HttpConnection(url, 20000, 5000);
				con.addHeader("x-streammode", "1");
				con.addHeader("componentname", "TES");
				// The receiver is given the local path of the file as a header, along with the
				// exact byte length of the body.
				con.addHeader("filepath", filePath);
				con.addHeader("Content-Length", "" + file.length());
				con.addHeader("Content-Type", "application/octet-stream");
				InputStream is = FileUtil.getInputStream(filePath);
				HttpURLConnection urlConn = (HttpURLConnection) con.getConnection();
				OutputStream os = urlConn.getOutputStream();
				int responseCode = 0;
				try {
					// Streams the file in 32768-byte chunks. Reading the response code completes
					// the request, and any code other than 200 is turned into an exception so it
					// is logged with the file name and code.
					FileUtil.fileTransfer(is, os, streamSize);
					responseCode = urlConn.getResponseCode();
					if (responseCode != 200) {
						throw new Exception("responseCode error " + responseCode);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "VS_ERR --> Exception while transfering Properties files for File - " + file.getName() + " response code - " + responseCode, e);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "VS_ERR --> Exception while transfering TES Properties Files", e);
			} finally {
				// Releasing here, on every path, is what lets the final tryAcquire in
				// transferFiles count finished transfers.
				semaphore.release();
				logger.info("TESAR --> Thread ended in " + (System.currentTimeMillis() - startTime) + " ms for file " + file.getName() + " size: " + WMSUtil.HumanReadable.getMemSize(file.length()));
			}
		}
	}

	/**
	 * Returns true only if the task for every listed file finished within the wait.
	 */
	private boolean transferFiles() {
		long startTime = System.currentTimeMillis();
		ArrayList<File> list = TaskExecutorService.getArTransferFiles();
		// One permit per file. Each acquire below takes a permit before submitting its task, so
		// all permits are held by the end of the loop, and each finished task gives one back. For
		// example, with 3 files there are 3 permits, all taken, and tryAcquire(3) succeeds only
		// after all 3 tasks release. With no files there are 0 permits and tryAcquire(0) succeeds
		// at once.
		semaphore = new Semaphore(list.size());
		try {
			if (!list.isEmpty()) {				
				for (File file : list) {
					semaphore.acquire();
					tpe.execute(new TransferFiles(file));
				}
			}
			// wait until every transfer has released its permit
			if (!semaphore.tryAcquire(list.size(), 5, TimeUnit.SECONDS)) {
				// After 5 seconds the method stops waiting, but tasks still queued or running
				// carry on in the pool.
				logger.log(Level.SEVERE, "TES_ERR --> Timed out while waiting for transfering TES Properties Files after " + (System.currentTimeMillis() - startTime) + " ms");
				return false;
			}
			logger.info("TESAR --> TES properties file transfered in " + (System.currentTimeMillis() - startTime) + " ms");
			return true;
		} catch (Exception e) {
			// Also covers being interrupted while acquiring or waiting.
			logger.log(Level.SEVERE, "TES_ERR --> Exception while waiting for transfering TES Properties Files ", e);
		}
		return false;
	}
}
