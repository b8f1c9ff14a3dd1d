package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.servercommon.components.fts.security.FTSecurityUtil;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP receiver of FTS streams on the web server (port 7070), mapped for /internal/ftsput,
 * /internal/ftsget (peers of this DC: x-fts-accesstoken is FTSecurityUtil's internal token) and
 * /ftsput, /ftsget (other DCs: the IDC access token). The body is the file; it is written into the
 * temp file of the stream (header streamid), which the /fts WCP servlet (put) or FTS.fetchFile
 * (get) made; the MD5 check and the move into place follow on the WCP on_complete.
 */
public class FTSStreamServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(FTSStreamServlet.class.getName());

    @Override
    public void service(HttpRequest request, HttpResponse response) throws IOException {
        String url = request.getRequestURL();
        String streamId = request.getHeader("streamid");
        String token = request.getHeader("x-fts-accesstoken");
        String sourceDc = request.getHeader("x-dcname");
        boolean internal = url.startsWith("/internal/");
        boolean allowed = streamId != null && (internal
                ? FTSecurityUtil.verifyInternalAccessToken(token, streamId, sourceDc)
                : FTSecurityUtil.verifyAccessToken(token, streamId, sourceDc));
        if (!allowed) {
            LOGGER.log(Level.WARNING, "FTS--> stream refused, bad access token. url={0} streamId={1} dc={2}", new Object[]{url, streamId, sourceDc});
            response.sendError(403, "Invalid access token");
            return;
        }
        FTStatus status = FTS.getFTStatus(streamId);
        if (status == null || status.getTempFilePath() == null) {
            response.sendError(404, "Unknown stream " + streamId);
            return;
        }
        long written = 0;
        try (RandomAccessFile raf = new RandomAccessFile(status.getTempFilePath(), "rw")) {
            raf.setLength(0);
            if (request.getHttpStream() != null) {
                InputStream in = request.getHttpStream().getInputStream();
                byte[] buf = new byte[FTSConstants.CHUNK_SIZE];
                int n;
                while ((n = in.read(buf)) != -1) {
                    raf.write(buf, 0, n);
                    written += n;
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "FTS--> unable to write stream " + streamId + " into " + status.getTempFilePath(), e);
            response.sendError(500, "Unable to write the stream");
            return;
        }
        status.setStatus("Stream received");
        LOGGER.log(Level.INFO, "FTS--> stream received. url={0} streamId={1} bytes={2}", new Object[]{url, streamId, written});
        response.setContentType("text/plain");
        response.write("ok");
        response.close();
    }
}
