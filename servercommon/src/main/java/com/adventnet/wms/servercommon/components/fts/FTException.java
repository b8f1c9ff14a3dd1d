/*
 * Checked exception carrying only a message, such as an incomplete transfer.
 */
package com.adventnet.wms.servercommon.components.fts;

public class FTException extends Exception{
        
        private static final long serialVersionUID = 1L;

        public FTException(String msg) {
            super(msg);
        }
}
