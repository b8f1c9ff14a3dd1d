/*
 * Contract for external log sinks: two logEvent forms, one with detail and log level, one with
 * message id, order, duration and thread, plus messageMasker.
 */
package com.adventnet.wms.servercommon.logging;

public interface ExternalLogger {
    void logEvent(String className, String methodName, String message, String type, String detailedMessage, String logLevelCategory, String logLevel);
    void logEvent(String className, String methodName, String message, String type, String logLevelCategory, String messageId, long order, long duration, String thread);
    String messageMasker(String encodedMessage);
}
