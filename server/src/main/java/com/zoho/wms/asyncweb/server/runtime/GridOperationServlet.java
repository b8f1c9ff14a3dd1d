package com.zoho.wms.asyncweb.server.runtime;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dc.DCConstants;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid operations pushed by the grid admin server (POST /gridoperation): the headers "opr",
 * "x-gackey" and "x-serverseckey" and the form fields of the operation go to
 * DC.handleGridOperation(header, params), which checks the keys. Answers "true" or "false".
 */
public class GridOperationServlet extends HttpServlet {

	private static final String[] HEADERS = {"opr", DCConstants.GAC_KEY, DCConstants.SERVER_SEC_KEY};

	@Override
	public void service(HttpRequest request, HttpResponse response) throws IOException {
		Map<String, String> header = new HashMap<String, String>();
		for (String name : HEADERS) {
			if (request.getHeader(name) != null) {
				header.put(name, request.getHeader(name));
			}
		}
		Map<String, String> params = new HashMap<String, String>(request.getParameterMap());
		byte[] body = String.valueOf(DC.handleGridOperation(header, params)).getBytes(StandardCharsets.UTF_8);
		response.setContentType("text/plain; charset=UTF-8");
		response.setContentLength(body.length);
		response.write(body);
		response.close();
	}
}
