package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP client for the servers of this program (peers, admin, backup, file transfer).
 *
 * Parameters are sent as form fields: in the query string for GET, as an
 * application/x-www-form-urlencoded body for POST. A parameter that is not a String (a map, a
 * list, a Boolean, a number) is sent as its HttpDataWraper text. doGet and doPost return the
 * response body decoded with HttpDataWraper.getObject (a Hashtable, an ArrayList or the text
 * itself), whatever the status code; getStatusCode then tells the status.
 */
public class HttpConnection
{
    private static final int DEFAULT_READ_TIMEOUT = 60 * 1000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
    private static final int CHUNK_SIZE = 8 * 1024;

    private final String url;
    private final int readTimeout;
    private final int connectTimeout;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private Proxy proxy = null;
    private int statusCode = -1;

    public HttpConnection(String url)
    {
        this(url, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * @param readTimeout ms to wait for data once connected
     * @param connectTimeout ms to wait for the connection
     */
    public HttpConnection(String url, int readTimeout, int connectTimeout)
    {
        this.url = url;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public void addHeader(String key, String value)
    {
        headers.put(key, value);
    }

    /**
     * A String is sent as it is; any other value as its HttpDataWraper text. A null value is not
     * sent.
     */
    public void addParameter(String key, Object value)
    {
        if(value == null)
        {
            parameters.remove(key);
        }
        else
        {
            parameters.put(key, value instanceof String ? (String) value : HttpDataWraper.getString(value));
        }
    }

    public void setProxy(Proxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * The status code of the last request, -1 before any.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * GET with the parameters in the query string.
     */
    public Object doGet() throws IOException
    {
        HttpURLConnection con = open(withQuery(), "GET");
        return readResponse(con);
    }

    /**
     * POST with the parameters as a form body.
     */
    public Object doPost() throws IOException
    {
        HttpURLConnection con = open(url, "POST");
        writeForm(con);
        return readResponse(con);
    }

    /**
     * POST of the given parameters with the given headers, added to those already set. Either
     * table may be null.
     */
    public Object doPost(Map<String, String> params, Map<String, String> headers) throws IOException
    {
        if(params != null)
        {
            for(Map.Entry<String, String> entry : params.entrySet())
            {
                addParameter(entry.getKey(), entry.getValue());
            }
        }
        if(headers != null)
        {
            for(Map.Entry<String, String> entry : headers.entrySet())
            {
                addHeader(entry.getKey(), entry.getValue());
            }
        }
        return doPost();
    }

    /**
     * Sends a GET and returns the response body as a stream (the error body for a status of 400
     * or more; an empty stream when there is none). getStatusCode is set once this returns. The
     * caller closes the stream.
     */
    public InputStream getStream() throws IOException
    {
        HttpURLConnection con = open(withQuery(), "GET");
        statusCode = con.getResponseCode();
        InputStream is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
        return is != null ? is : InputStream.nullInputStream();
    }

    /**
     * A POST connection whose body the caller writes through getOutputStream. The parameters go
     * in the query string. When a Content-Length header was added, the body is streamed with
     * that fixed length instead of being buffered.
     */
    public URLConnection getConnection() throws IOException
    {
        HttpURLConnection con = open(withQuery(), "POST");
        con.setDoOutput(true);
        String length = headers.get(findHeader("Content-Length"));
        if(length != null)
        {
            con.setFixedLengthStreamingMode(Long.parseLong(length.trim()));
        }
        return con;
    }

    /**
     * A connection that has sent the parameters and whose response the caller reads: a POST with
     * the parameters as a form body when isPost, otherwise a GET with them in the query string.
     */
    public URLConnection getConnection(boolean isPost) throws IOException
    {
        if(!isPost)
        {
            return open(withQuery(), "GET");
        }
        HttpURLConnection con = open(url, "POST");
        writeForm(con);
        return con;
    }

    /**
     * A connection whose body the caller streams in chunks through getOutputStream, flushing as
     * it goes, for bodies too large to buffer. The parameters go in the query string. The method
     * is POST when isPost, otherwise PUT.
     * @throws WMSException when the url is not an http(s) url
     */
    public HttpURLConnection getChunkedStreamingConnection(boolean isPost) throws WMSException, IOException
    {
        if(!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8))
        {
            throw new WMSException("Not an http url : " + url);
        }
        HttpURLConnection con = open(withQuery(), isPost ? "POST" : "PUT");
        con.setDoOutput(true);
        con.setChunkedStreamingMode(CHUNK_SIZE);
        return con;
    }

    private HttpURLConnection open(String target, String method) throws IOException
    {
        URLConnection uc = proxy != null ? new URL(target).openConnection(proxy) : new URL(target).openConnection();
        if(!(uc instanceof HttpURLConnection))
        {
            throw new IOException("Not an http url : " + target);
        }
        HttpURLConnection con = (HttpURLConnection) uc;
        con.setRequestMethod(method);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        con.setUseCaches(false);
        for(Map.Entry<String, String> header : headers.entrySet())
        {
            // The body framing is set through the streaming modes; the JDK ignores these headers
            // when set directly.
            if("Content-Length".equalsIgnoreCase(header.getKey()) || "Transfer-Encoding".equalsIgnoreCase(header.getKey()))
            {
                continue;
            }
            con.setRequestProperty(header.getKey(), header.getValue());
        }
        return con;
    }

    private String findHeader(String name)
    {
        for(String key : headers.keySet())
        {
            if(key.equalsIgnoreCase(name))
            {
                return key;
            }
        }
        return name;
    }

    private String encodeParameters()
    {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> param : parameters.entrySet())
        {
            if(sb.length() > 0)
            {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8));
            sb.append('=');
            sb.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private String withQuery()
    {
        if(parameters.isEmpty())
        {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + encodeParameters();
    }

    private void writeForm(HttpURLConnection con) throws IOException
    {
        byte[] body = encodeParameters().getBytes(StandardCharsets.UTF_8);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setFixedLengthStreamingMode(body.length);
        try(OutputStream os = con.getOutputStream())
        {
            os.write(body);
        }
    }

    private Object readResponse(HttpURLConnection con) throws IOException
    {
        try
        {
            statusCode = con.getResponseCode();
            InputStream is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
            if(is == null)
            {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try(InputStream in = is)
            {
                byte[] buffer = new byte[4096];
                int n;
                while((n = in.read(buffer)) != -1)
                {
                    body.write(buffer, 0, n);
                }
            }
            if(body.size() == 0)
            {
                return null;
            }
            return HttpDataWraper.getObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
        finally
        {
            con.disconnect();
        }
    }
}
