/*
 * Runs forever on its own thread and retries creating connection pools taken from
 * WCPDispatcher.inActiveConnPoolQueue. A pool is retried only once more than 5000 ms have passed
 * since its last reconnect time; otherwise it goes straight back on the queue. A successful create
 * removes the pool's name from inActivePoolNameList, and the entry is requeued while the name is
 * still listed, so a failed create is retried later.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.logging.Level;
import java.util.logging.Logger;

class ConnectionPoolMonitor extends Thread {

    private static Logger logger = Logger.getLogger(ConnectionPoolMonitor.class.getName());

    @Override
    public void run() {
        WCPConnPoolConfig info = null;
        int status =0;
        while(true)
        {
            try{
                // take blocks until a pool is queued, so the thread stays idle while no pool is
                // inactive.
                info=WCPDispatcher.inActiveConnPoolQueue.take();
                // Example: with lastConnReconnectTime 10000, no retry happens until
                // currentTimeMillis exceeds 15000.
                if(System.currentTimeMillis() > info.getLastConnReconnectTime() + 5000)
                {
                    try
                    {
                        status =WCPDispatcher.createWCPConnPool(info);
                        // Reached only when createWCPConnPool did not throw, which is what marks
                        // the pool as recovered.
                        WCPDispatcher.inActivePoolNameList.remove(info.getPoolName());
                        logger.log(Level.INFO, "[WCP] Retry Success for ConnPool poolName={0} inactive Conn Pool count={1}  inActivePoolNameList Size={2} ConnPool status=",new Object[]{info.getPoolName(),WCPDispatcher.inActiveConnPoolQueue.size(),WCPDispatcher.inActivePoolNameList.size(),status});
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO, "Exception While Retring for ConnPool poolName={0} inActivePoolNameList Size={1} Exception={2}",new Object[]{info.getPoolName(),WCPDispatcher.inActivePoolNameList.size(),e});
                    }

                    if(WCPDispatcher.inActivePoolNameList.contains(info.getPoolName()))
                    {
                        WCPDispatcher.inActiveConnPoolQueue.add(info);
                    }
                }
                else
                {
                    WCPDispatcher.inActiveConnPoolQueue.add(info);
                }
                // Pauses between items so that pools that are not yet due do not keep the loop
                // busy.
                Thread.sleep(100);
            }
            catch(Exception e)
            {
                // Any exception, including an interrupt during take or sleep, is logged and the
                // loop continues.
                logger.log(Level.INFO,"Exception in ConnectionPoolMonitor =",e);
            }
        }
    }

}
