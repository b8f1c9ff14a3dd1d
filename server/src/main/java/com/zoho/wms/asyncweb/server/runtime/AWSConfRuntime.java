package com.zoho.wms.asyncweb.server.runtime;

import com.zoho.wms.asyncweb.server.AbstractWebEngine;
import com.zoho.wms.asyncweb.server.ConfManager;
import com.zoho.wms.asyncweb.server.WebEngine;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The web server's conf as it was loaded, runtime key "aws/updateconf". The admin commands
 * view/edit/removeawsadapterconf, viewawswebengineconf, viewawsdomainmap and viewawsportmap all
 * reach it; each sends its own opr (a static parameter in conf/cli/<command>.conf):
 * viewadapterconf, editadapterconf (key, value), removeadapterconf (key), viewwebengineconf,
 * viewdomainmap, viewportmap. Edits change the loaded adapter conf, which the server's settings are
 * read from afterwards; the file is not written.
 */
public class AWSConfRuntime extends AWSRuntime {

	public Hashtable getInfo(Hashtable params) {
		Hashtable result = new Hashtable();
		String opr = (String) params.get("opr");
		String key = (String) params.get("key");
		if ("viewadapterconf".equals(opr)) {
			result.putAll(ConfManager.getAdapterConf());
		} else if ("editadapterconf".equals(opr)) {
			String value = (String) params.get("value");
			if (key == null || key.isEmpty() || value == null) {
				result.put("error", "editadapterconf needs key and value");
			} else {
				ConfManager.setAdapterConf(key, value);
				result.put(key, value);
			}
		} else if ("removeadapterconf".equals(opr)) {
			if (key == null || !ConfManager.removeAdapterConf(key)) {
				result.put("error", "No adapter conf entry " + key);
			} else {
				result.put("removed", key);
			}
		} else if ("viewwebengineconf".equals(opr)) {
			for (String appName : WebEngine.getAppNames()) {
				result.put(appName, WebEngine.getEngineByAppName(appName).getEngineConf());
			}
		} else if ("viewdomainmap".equals(opr)) {
			// Requests find their engine by the port they arrive on; no domain map is loaded.
			result.put("result", "No domain map: engines are chosen by port (viewawsportmap)");
		} else if ("viewportmap".equals(opr)) {
			for (int port : WebEngine.getPorts()) {
				AbstractWebEngine engine = WebEngine.getEngineByPort(port);
				result.put(String.valueOf(port), engine.getAppName() + (ConfManager.isSSLPort(port) ? " (ssl, not served)" : ""));
			}
		} else {
			result.put("error", "Unknown opr " + opr);
		}
		return result;
	}
}
