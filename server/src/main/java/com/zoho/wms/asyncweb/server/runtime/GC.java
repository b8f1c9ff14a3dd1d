/*
 * Runtime collector whose timed runs request a JVM garbage collection and whose info is always
 * empty.
 */
package com.zoho.wms.asyncweb.server.runtime;

import java.util.Hashtable;

public class GC extends AWSRuntime {

	public Hashtable getInfo(Hashtable params) {

		return new Hashtable();
	}

	protected void periodicCollector(long timeElapsed) {
		System.gc();
	}
}
