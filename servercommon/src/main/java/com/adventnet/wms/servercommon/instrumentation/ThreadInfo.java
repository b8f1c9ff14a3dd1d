/*
 * Declares an empty class with no fields or methods.
 */
package com.adventnet.wms.servercommon.instrumentation;

public class ThreadInfo {
}
