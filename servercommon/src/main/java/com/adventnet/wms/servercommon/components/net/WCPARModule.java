/*
 * Carries out the WCP part of an AR prepare. prepare resets per-run state, optionally sends a
 * REDIRECT control packet to API sessions, and pauses data streams to get the total session count.
 * It then drains the connection pools and waits on controlAck for pause acks. addControlAck,
 * removeControlAck and retryControlAck share the pending and received sid tables under one lock
 * and signal the waiting prepare. Every field is static, so constructor settings such as
 * redirectIP, proceedOnFailure and pauseUriList apply to all instances and last across runs.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPARModule implements ARModule {

    private static Logger logger = Logger.getLogger(WCPARModule.class.getName());

    /** Maximum Time for prepare the module. */
    public static final long MAX_PREPARE_TIME = 60 * 1000; //1 min

    /**
     * Time the ack wait starts; removeControlAck logs the total wait measured from it.
     */
    private static long st = -1;
    /**
     * Stays -1 until a run sets it from pauseDataStream. It is the divisor for every ack
     * percentage, so a negative value means pausing gave no sessions.
     */
    private static int totalSessions = -1;
 
    /**
     * Guards controlSid, ackReceived and controlAck. prepare holds it through pause and drain, and
     * await releases it so that ack handlers on other threads can signal.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static Condition controlAck = lock.newCondition();

    /**
     * Set once enough acks arrive, which lets retryControlAck stop resending.
     */
    private static AtomicBoolean isAllReceived = new AtomicBoolean(false);
    
    /** AR progress info. */
    private static Map<String, String> progress = new HashMap<>();
    
    /** Sids for which control ack is still pending, with the time they were added. */
    private static Hashtable<String, Long> controlSid = new Hashtable<>();
    
    /** Sids for which control ack has been received, with the time taken for the ack. */
    private static Hashtable<String, Long> ackReceived = new Hashtable<>();
    
    /** Redirect IP */
    private static String redirectIP = null;
     
    /** Boolean Flag for Proceed on Failure */
    private static boolean proceedOnFailure = false;
    
    /**
     * Passed to drainAndClose together with TimeUnit.SECONDS.
     */
    private static  long maxDrainTimeInSeconds = 5;

    /**
     * Integer percentage, for example 7 acks out of 8 sessions gives 87.
     */
    private static long ackReceivedPercent = 0;
    
    /**
     * Start of the current phase for the timing logs; removeControlAck also reads it.
     */
    private static long stime = -1;
    
    /**
     * Extra uris that prepare pauses after the general pause and that abort resumes.
     */
    private static ArrayList<String> pauseUriList;

    public WCPARModule() {
    	// Resets the shared proceedOnFailure to false; other static settings keep earlier values.
    	this(false);
    }
    
    public WCPARModule(boolean proceedonFailure){
    	
    	proceedOnFailure = proceedonFailure;
    	
    }	
    
    public WCPARModule(ArrayList<String> pauseUriList){
        
    	// Sets only the shared list; redirectIP and proceedOnFailure stay as earlier constructions
    	// left them.
    	this.pauseUriList = pauseUriList;
    	
    }
    
    public WCPARModule(boolean proceedonFailure, int dranTimeInSeconds) {
    	
    	proceedOnFailure = proceedonFailure;
    	maxDrainTimeInSeconds = dranTimeInSeconds;
    	logger.info("HB--> proceedOnFailure="+proceedOnFailure+" maxDrainTimeInSeconds="+maxDrainTimeInSeconds);
    }
    
    public WCPARModule(String redirectIP)
    {
        // Static field, so the redirect IP applies to every instance's prepare.
        this.redirectIP = redirectIP;
        logger.info("HB--> redirect IP "+this.redirectIP);
    }
    
    public WCPARModule(String redirectIP, boolean proceedOnDrainFailure)
    {
        this.redirectIP = redirectIP;
        this.proceedOnFailure = proceedOnDrainFailure;
        logger.info("HB--> redirect IP "+this.redirectIP+" proceedOnDrainFailure="+proceedOnFailure);
    }

    @Override
    public boolean init(int serverMode) {
        
        return true;
    }

    @Override
    public void prepare() {

        boolean status = false;
        int drainedPools = 0;
        // Each phase restarts stime, so each timing log covers only its own step.
        stime = System.currentTimeMillis();
        int redirectedSessions = 0;
        String initateARFailedMessage = "";
        try {
            // Clears the previous run's sids, acks and progress before the lock is taken.
            reset();
            lock.lock();
            progress.put("Progress","10");
            progress.put("Title","Started");
            // The redirect is sent only when an IP was configured, and its count is reported in
            // the status message.
            if(!CommonUtil.isEmpty(redirectIP))
            {
                Hashtable<String, String> header = new Hashtable<>();
                header.put("redirectip", redirectIP);
                redirectedSessions = WCPSessionManager.sendControlPacketToAll(WCPConstants.CONTROL.REDIRECT, "api", header);
            }
            logger.info("WCPAR--> sending redirect Ip to API is completed. timeTaken="+ (System.currentTimeMillis() - stime)+"ms");
            stime = System.currentTimeMillis();
            progress.put("Progress","25");
            progress.put("Title","Going to pause data stream.");
            // The general pause and each uri pause add up to the session total that the acks are
            // measured against.
            totalSessions = WCPDispatcher.pauseDataStream( );
            if( ! CommonUtil.isEmpty(pauseUriList)) {
                for(String uri : pauseUriList) {
                    int totalUriSessions = WCPDispatcher.pauseDataStream(uri);
                    logger.log(Level.INFO, "WCP AR total Sessions paused for {0} uri is ={1}", new Object[] { uri , totalUriSessions});
                    totalSessions += totalUriSessions; 
                }
          }
            logger.info("WCPAR--> pauseDataStream is completed. timeTaken="+ (System.currentTimeMillis() - stime)+"ms");
            stime = System.currentTimeMillis();
            progress.put("Progress","50");
            progress.put("Title","Datastream pause notified");
            // Returns the number of drained pools; -1 is reported later as a drain failure with
            // proceed-on-failure.
            drainedPools = WCPDispatcher.drainAndClose(maxDrainTimeInSeconds, 1, proceedOnFailure, TimeUnit.SECONDS);
            logger.info("WCPAR--> drainAndClose is completed. timeTaken="+ (System.currentTimeMillis() - stime)+"ms");
            stime = System.currentTimeMillis();
            progress.put("Progress","75");
            progress.put("Title","Connection Pool drained");
            // With zero sessions there is nothing to wait for; a negative total falls to the else
            // branch and the run fails.
            if (totalSessions == 0){
                status = true;
            }else if (totalSessions > 0)
            {
                logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> initiateAR onProcess - going to wait. " +"TotalSessions : "+totalSessions);
                st = System.currentTimeMillis();
                // Resends PAUSE to pending sids every 500 ms up to four times and then signals, so
                // the wait can end after about two seconds even if no acks arrive.
                new Thread(()-> retryControlAck()).start();
                // Returns false if three seconds pass without a signal, and true when signalled,
                // including the signal at the end of retryControlAck.
                status = controlAck.await(3, TimeUnit.SECONDS );
                logger.info("WCPAR--> Total Waiting time for receiving control ack. timeTaken="+ (System.currentTimeMillis() - stime)+"ms");
                stime = System.currentTimeMillis();
                if( !status){
                    // Example: 5 acks out of 8 sessions is 62.5% and passes; 4 out of 8 is exactly
                    // 50% and does not pass.
                    if (((float)ackReceived.size()/totalSessions) * 100 > 50) { 
                                logger.info("[ARVERSION " + ARManager.getVersion() + "] NSWCP--> Marking WCP pause status as true since 50% connection has been paused");
                                status = true;
                            } else if (proceedOnFailure) {
                                logger.info("[ARVERSION " + ARManager.getVersion() + "] WCPAR--> not able to pause 50% connections. proceedOnDrainFailure");
                                status = true;
                            }
                }
                logger.info("[ARVERSION " + ARManager.getVersion() +"] HB--> after await-initiateAR. status="+status);                
            }
            else{
                status=false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[ARVERSION " + ARManager.getVersion() +"] Exception while initiateAR", e);
            try {
                ARManager.updateStatus(this, ARManager.PREPARE_FAILED, "InitiateAR Failed. " +totalSessions + "/" + ackReceived.size() + " Sessions");
            } catch (Exception exp) {
                logger.log(Level.FINE, "NS--> Exception while calling updateStatus", exp);
            }
            // The finally still unlocks, but the status reporting below is skipped and progress
            // keeps its map.
            return;
        }finally{
            lock.unlock();
        }
        try {
            // The first message part counts only sessions that actually acked against the paused
            // total.
            if (totalSessions > 0) initateARFailedMessage = ackReceived.size() + "/" + totalSessions + " Sessions Paused. ";
            if(drainedPools != -1)
            {
                // The drained-pool ratio is added only when pools exist.
                if (WCPDispatcher.getConnectionPoolCount() > 0) {
                    initateARFailedMessage += (drainedPools + "/" + WCPDispatcher.getARConnectionPoolCount() + " Pools Drained. ");
                }
            }
            else
            {
                 initateARFailedMessage += " Drain Failed. Proceed on Failure"; 
            }
            if(!CommonUtil.isEmpty(redirectIP))
            {
                initateARFailedMessage += redirectedSessions + " sessions redirected to "+redirectIP;
            }
            // Success needs both a pause and either every AR pool drained or drain -1; for
            // example, status true with 3 of 3 drained succeeds, while 2 of 3 gives "Drain
            // Failed.".
            if (status && (drainedPools == WCPDispatcher.getARConnectionPoolCount() || drainedPools == -1)) {
                ARManager.updateStatus(this, ARManager.PREPARE_SUCCESS, initateARFailedMessage);
            } else if (!status && (drainedPools == WCPDispatcher.getARConnectionPoolCount() || drainedPools == -1)) {
                // A negative session count means pausing failed; it is reported without ack counts.
                if (totalSessions > 0) ARManager.updateStatus(this, ARManager.PREPARE_FAILED, "Pause Failed. " + ackReceived.size() + "/" + totalSessions + " Sessions - Time Exceeded [Control Ack]");
                else ARManager.updateStatus(this, ARManager.PREPARE_FAILED, "Pause Failed. " + initateARFailedMessage);
            } else if(status && drainedPools != WCPDispatcher.getARConnectionPoolCount() && drainedPools != -1) {
                ARManager.updateStatus(this, ARManager.PREPARE_FAILED, "Drain Failed.");
            } 
            else{
                // Reached when the pause failed and the drain did not cover every AR pool.
                ARManager.updateStatus(this, ARManager.PREPARE_FAILED,"Pause & Drain Failed. " + ackReceived.size() + "/" + totalSessions + " Sessions Paused. " + drainedPools + "/" + WCPDispatcher.getARConnectionPoolCount() + " pools drained");
            }
            logger.info("WCPAR--> Time Taken for updating AR status. timeTaken="+ (System.currentTimeMillis() - stime)+"ms");
            stime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[ARVERSION " + ARManager.getVersion() +"] NS--> Exception while calling updateStatus", e);
        }finally{
            logger.info("WCPAR--> status="+ status +" drainedPools=" + drainedPools +" ARConnectionPoolCount="+WCPDispatcher.getARConnectionPoolCount());
        }
        // Cleared after reporting, so getProgress returns null until the next prepare resets it.
        progress = null;
    }

    /**
     * Per-run state only; redirectIP, proceedOnFailure, the drain time and pauseUriList are kept.
     */
    private void reset() {
        st = -1;
        totalSessions = -1;
        progress =new HashMap<>();
        controlSid = new Hashtable<>();
        ackReceived = new Hashtable<>();
        isAllReceived.set(false);
    }

    @Override
    public void perform() {

	try {
	    // The work happens in prepare, so perform only reports success.
	    ARManager.updateStatus(this, ARManager.PERFORM_SUCCESS, "No Operation");
	} catch (Exception e) {
	    logger.log(Level.FINE, "NS--> Exception while calling updateStatus", e);
	}
    }

    @Override
    public void onComplete(int serverMode) {
      
    }

    public void onFailure() {
      
    }

    @Override
    public void abort() {
       try {
            int sessionsCount= -1;
            logger.info("[ARVERSION " + ARManager.getVersion() +"] HB--> aborting WCPAR");
            // Starts from abortAR's session count and adds the sessions resumed for each extra
            // uri.
            sessionsCount = WCPDispatcher.abortAR();
            if( ! CommonUtil.isEmpty(pauseUriList)) {
                for(String uri : pauseUriList) {
                   sessionsCount += WCPDispatcher.resumeDataStream(uri);
                }
          }
            logger.info("[ARVERSION " + ARManager.getVersion() +"] HB--> aborted WCPAR Successfully, TotalSessions="+sessionsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while aborting AR", e);
        }
    }

    @Override
    public Map<String, String> getProgress() {
      
	// The shared map, which is null after prepare has finished reporting.
	return progress ;
    }

    @Override
    public int getExecutionType() {
      
	return 0x02;
    }

    @Override
    public int getModuleId() {
      
	return 0x67;
    }

    @Override
    public String getModuleName() {
        return "WCP";
    }

    @Override
    public Hashtable<String, Object> getStatus(int serverMode) {
        
        return null;
    }

    @Override
    public Hashtable<String, Object> getDetailedStatus(int serverMode) {
        
        Hashtable<String, Object> wcpInfo =new Hashtable<>();
        
        wcpInfo.put("Total Sessions", totalSessions);
        
        wcpInfo.put("Ack pending Sid's", controlSid.isEmpty() ? "Empty" : controlSid);
        
        wcpInfo.put("Ack Pending Count", controlSid.size());
        
        wcpInfo.put("Ack Received Count", ackReceived.size());

        return wcpInfo;
    }

    @Override
    public long getMaximumPrepareTime() {
        
        return 30000;
    }

    @Override
    public long getMaximumPerformTime() {
        return 10000;
    }

    /**
     * Stores the time the ack became pending; a repeated sid only refreshes its time.
     */
    public static void addControlAck(String sid) {
        lock.lock();
        try {
                controlSid.put(sid, System.currentTimeMillis());
            return;
        } finally {
            lock.unlock();
        }
    }

    // resends the control packet to sessions whose ack is still pending
    public static void retryControlAck(){
        // Counts four attempts; a break on isAllReceived still passes through the finally, which
        // counts the attempt and unlocks.
        int i = 0;
        while(i<4)
        {
            try
            {
                Thread.sleep(500);
                lock.lock();
                if(isAllReceived.get() == true)
                {
                    break;
                }
                else
                {
                    // Holding the lock during the loop keeps removeControlAck from changing
                    // controlSid while it is being iterated.
                    for(String sid:controlSid.keySet())
                    {
                        WCPSessionManager.sendControlPacket(sid, WCPConstants.CONTROL.PAUSE, null);
                        logger.info("SBDEBUG-->ControlPacket sent for "+i+" time remaining="+controlSid.size());
                    }
                }
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"SBDEBUG EXCEPTION in retry Contrl Ack=",e);
            }
            finally
            {
                i++;
                lock.unlock();
            }

        }
        // proceedOnFailure is static, so this holds for the rest of this run and for later prepare
        // runs.
        proceedOnFailure = true;
        try
        {
           lock.lock();
           // Wakes prepare's await whether or not acks arrived, so the wait ends as soon as
           // retries are exhausted.
           controlAck.signal();
        }
        finally
        {
            lock.unlock();
        }
    
    }
    public static void removeControlAck(String sid) {
        lock.lock();
        try {
		// Unknown or already-acked sids are ignored, so a duplicate ack counts only once.
		if( ! controlSid.containsKey(sid))
		{
			return;
		}
		// Stores how long, in ms, the sid took to ack, measured from addControlAck.
		ackReceived.put(sid, (System.currentTimeMillis() - controlSid.remove(sid).longValue()));
               // Example: 19 acks out of 20 sessions gives 95, above 90, so the wait is signalled
               // early.
               ackReceivedPercent = ackReceived.size() * 100L / totalSessions;
		logger.info("[ARVERSION " + ARManager.getVersion() +"] HB--> controlSidMap sid=" +sid +" size = "+controlSid.size());
		
		 if( ackReceivedPercent > 90) {
                     logger.info("[ARVERSION " + ARManager.getVersion() +"] WCPAR--> Marking WCP pause status as true since 90% connection has been paused");
	        	isAllReceived.set(true);
	        	controlAck.signal();
                 }
	        
	        // Logs at each multiple of 10%, for example 2 of 20 gives 10.
	        if ((ackReceived.size() * 100 / totalSessions) % 10 == 0) {
	        	logger.info("[ARVERSION " + ARManager.getVersion() +"] WCPAR--> " +(ackReceived.size() * 100 / totalSessions) +"% connection has been paused. timeTaken="+(System.currentTimeMillis()-stime) );
	        }
	        // Also signals when no ack is pending; for example, if only 5 of 10 sessions
	        // registered, acks stop at 50% and only this branch ends the wait.
	        if (controlSid.isEmpty()) {
                logger.info("[ARVERSION " + ARManager.getVersion() +"] HB--> Signals, initiateAR completed, taken-time = " + (System.currentTimeMillis() - st) + " ms");
                isAllReceived.set(true);
                controlAck.signal();
            }
        } catch(Exception e){
        	logger.log(Level.SEVERE, "Exception while removeControlAck. totalSessions=" + totalSessions + " ackReceived=" + ackReceived + " sid=" + sid, e);
        }
        finally {
            lock.unlock();
        }
    }
}
