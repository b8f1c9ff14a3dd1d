package com.zoho.wms.asyncweb.server.runtime;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

/**
 * Registered with RuntimeAdmin as "aws/<name>" so that RuntimeAdmin.execute, which the admin
 * command line calls, reaches the AWSRuntimeAdmin runtime <name>.
 */
public class AWSRuntimeBridge extends WmsRuntime {

	private final String awsRuntimeName;

	public AWSRuntimeBridge(String awsRuntimeName) {
		this.awsRuntimeName = awsRuntimeName;
	}

	public Hashtable getInfo(Hashtable params) {
		return AWSRuntimeAdmin.execute(awsRuntimeName, params);
	}
}
