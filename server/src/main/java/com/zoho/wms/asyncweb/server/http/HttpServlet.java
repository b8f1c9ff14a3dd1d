package com.zoho.wms.asyncweb.server.http;

import java.io.IOException;

/**
 * Base of a plain HTTP servlet of a web engine. service runs on a request processor thread; the
 * servlet answers through the response and ends it with response.close() (or sendError), now or
 * later from another thread. Until then the connection reads no further request.
 */
public abstract class HttpServlet {

	public abstract void service(HttpRequest request, HttpResponse response) throws IOException;
}
