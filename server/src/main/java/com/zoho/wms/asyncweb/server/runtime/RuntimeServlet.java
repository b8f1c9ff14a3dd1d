package com.zoho.wms.asyncweb.server.runtime;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.zoho.wms.asyncweb.server.asynclogs.AsyncLogger;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

/**
 * The runtime admin over HTTP (GET or POST /runtime), as RuntimeAdmin.collectInfo/postInfo/audit
 * call it on a peer:
 * opr=getinfo&details=<HttpDataWraper text of runtime key to parameters> answers with the
 * HttpDataWraper text of key to result. Keys of the web server's own runtimes (awsruntime.properties)
 * are asked for as "aws/<name>" and answered by AWSRuntimeAdmin; every other key by RuntimeAdmin.
 * opr=audit&msg=... is written to the log.
 */
public class RuntimeServlet extends HttpServlet {

	private static AsyncLogger logger = new AsyncLogger(RuntimeServlet.class.getName());
	private static final String AWS_PREFIX = "aws/";

	@Override
	public void service(HttpRequest request, HttpResponse response) throws IOException {
		String opr = request.getParameter("opr");
		if ("getinfo".equals(opr)) {
			Object details = HttpDataWraper.getObject(request.getParameter("details"));
			if (!(details instanceof Hashtable)) {
				response.sendError(400, "details must be a table of runtime key to parameters");
				return;
			}
			answer(response, HttpDataWraper.getString(getInfo((Hashtable) details)));
		} else if ("audit".equals(opr)) {
			logger.log(Level.INFO, "AUDIT from " + request.getRemoteAddr() + " : " + request.getParameter("msg"), RuntimeServlet.class.getName(), "service");
			answer(response, "true");
		} else {
			response.sendError(400, "Unknown opr " + opr);
		}
	}

	private static Hashtable getInfo(Hashtable details) {
		Hashtable wmsKeys = new Hashtable();
		Hashtable<String, Hashtable> awsKeys = new Hashtable<String, Hashtable>();
		for (Object entry : details.entrySet()) {
			String rkey = (String) ((Map.Entry) entry).getKey();
			Object params = ((Map.Entry) entry).getValue();
			if (rkey.startsWith(AWS_PREFIX)) {
				awsKeys.put(rkey.substring(AWS_PREFIX.length()), params instanceof Hashtable ? (Hashtable) params : new Hashtable());
			} else {
				wmsKeys.put(rkey, params);
			}
		}
		Hashtable result = new Hashtable();
		if (!wmsKeys.isEmpty()) {
			result.putAll(RuntimeAdmin.getInfo(wmsKeys));
		}
		for (Map.Entry<String, Object> entry : AWSRuntimeAdmin.getInfo(awsKeys).entrySet()) {
			result.put(AWS_PREFIX + entry.getKey(), entry.getValue());
		}
		return result;
	}

	private static void answer(HttpResponse response, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		response.setContentType("text/plain; charset=UTF-8");
		response.setContentLength(body.length);
		response.write(body);
		response.close();
	}
}
