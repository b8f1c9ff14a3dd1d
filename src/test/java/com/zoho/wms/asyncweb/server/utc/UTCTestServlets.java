package com.zoho.wms.asyncweb.server.utc;

import com.zoho.wms.asyncweb.server.http.Cookie;
import com.zoho.wms.asyncweb.server.utc.http.UTCRequest;
import com.zoho.wms.asyncweb.server.utc.http.UTCResponse;
import com.zoho.wms.asyncweb.server.utc.servlets.UTCHTTPServlet;
import com.zoho.wms.asyncweb.server.utc.servlets.UTCWebSocketServlet;

import java.io.IOException;

/** The UTC servlets of UTCFrontNodeTest's server (its utcservlets.properties). */
public class UTCTestServlets {

    /** /hello: a header, a cookie and a body naming the parameter, the method and the body. */
    public static class Hello extends UTCHTTPServlet {
        public void onConnect(UTCRequest req, UTCResponse res) throws IOException {
            try {
                res.addHeader("X-UTC", "served");
                res.addCookie(new Cookie("utcsid", "42", "/", 60));
                res.setContentType("text/plain");
                byte[] body = req.getBody();
                res.write("hello " + req.getParameter("name") + " by " + req.getRequestType() + (body == null ? "" : " with " + new String(body, "UTF-8")));
                res.close();
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }

    /** /boom: a servlet whose service throws. */
    public static class Boom extends UTCHTTPServlet {
        public void onConnect(UTCRequest req, UTCResponse res) throws IOException {
            throw new IOException("boom");
        }
    }

    /** /chat: accepts the upgrade, answers each message on both return paths, closes on "bye". */
    public static class Chat extends UTCWebSocketServlet {
        public void onConnect(UTCRequest req, UTCResponse res) throws IOException {
            try {
                res.upgradeToWebsocket(req.getHeader("sec-websocket-key"), req.getHeader("sec-websocket-version"), null, null);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        public void onMessage(String message) throws IOException {
            try {
                if ("bye".equals(message)) {
                    getResponse().close();
                    return;
                }
                getResponse().write("echo:" + message);
                write("push:" + message);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }
    }
}
