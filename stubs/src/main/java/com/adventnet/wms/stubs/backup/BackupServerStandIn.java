/*
 * Stand-in for the backup server (servertype "bkpserver", cluster "bkpserver-main"), an outside
 * program that keeps the backups of this program's files and WAL files. It keeps them in a folder:
 *   files/<entity>/<url-encoded remote path>   backed-up files
 *   wal/<url-encoded servertype$remote path>    one JSON record a line: the WAL since its checkpoint
 * HTTP (port 6060, the port the clients name): /restorefile, /restorewal, /deletebkpfile.
 * WCP (when run inside this program, see main): the "fsbackup" request servlet (it has the client
 * push the file over FTS, see FsBackupServlet; the server home's conf/fts.properties must enable
 * FTS with write allowed), the data listener of the context "wal" and that of "backupserver"
 * (BackupClient.notifyBackup: the file path, backed up as for "fsbackup", with no entity). It
 * registers itself (WCP "registerbackupserver", serverip) with each client named in its args,
 * every 2 seconds, so clients that start or restart later learn its address.
 */
package com.adventnet.wms.stubs.backup;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

public class BackupServerStandIn {

    private static Path root;
    private static HttpServer http;

    /**
     * Args: &lt;store folder&gt; [http port, default 6060] [clients: &lt;cluster&gt;=&lt;ip&gt;,...]. With
     * -Dserver.home set (a server home whose dc.conf says cluster=bkpserver-main), this program's
     * start runs too and the WCP parts are registered on it. Its WCP then hands each session's
     * messages on in order (req-proc-bq-enabled=false is added to the home's wcpprops), as a WAL's
     * messages must be applied in the order the client sent them.
     */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "bkpstore"), args.length > 1 ? Integer.parseInt(args[1]) : 6060);
        if (System.getProperty("server.home") != null) {
            Path wcpProps = Paths.get(System.getProperty("server.home"), "conf", "wcpprops.properties");
            if (Files.isRegularFile(wcpProps) && !new String(Files.readAllBytes(wcpProps), StandardCharsets.UTF_8).contains("\nreq-proc-bq-enabled=false\n")) {
                Files.write(wcpProps, "\nreq-proc-bq-enabled=false\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            }
            com.zoho.wms.asyncweb.server.AsyncWebServer.main(new String[0]);
            WCPServletMapper.addServlet("fsbackup", FsBackupServlet.class.getName());
            WCPSessionManager.registerListener("wal", new WalListener());
            WCPSessionManager.registerListener("backupserver", new WalListener() {
                public void onMessage(String source, int reqId, String filePath) {
                    String clientIp = source.split(":")[0], cluster = WCPThreadLocal.getRemoteClusterName();
                    new Thread(() -> FsBackupServlet.backup(clientIp, cluster, null, filePath), "bkp-" + filePath).start();
                }
            });
            if (args.length > 2) {
                Thread register = new Thread(() -> register(args[2].split(",")), "bkp-register");
                register.setDaemon(true);
                register.start();
            }
        }
        System.out.println("BKP-STANDIN-READY");
    }

    /** Registers this server's address with each client (cluster=ip), every 2 seconds. */
    private static void register(String[] clients) {
        while (true) {
            for (String client : clients) {
                String[] c = client.split("=");
                try {
                    WCPRequest req = new WCPRequest("registerbackupserver");
                    req.addParam("serverip", InetAddress.getLoopbackAddress().getHostAddress());
                    req.setTimeOutInMillis(2000L);
                    WCPDispatcher.sendRequest(FsBackupServlet.pool(c[1].trim(), c[0].trim()), req, null).get();
                } catch (Exception notYet) {
                    // the client is not up yet; tried again below
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts the HTTP side on the loopback address. */
    public static synchronized void start(Path store, int port) throws IOException {
        root = store;
        Files.createDirectories(root.resolve("files"));
        Files.createDirectories(root.resolve("wal"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/restorefile", BackupServerStandIn::restoreFile);
        http.createContext("/restorewal", BackupServerStandIn::restoreWal);
        http.createContext("/deletebkpfile", BackupServerStandIn::deleteFile);
        http.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Path filePath(String entity, String remotePath) {
        return root.resolve("files").resolve(enc(entity == null ? "" : entity)).resolve(enc(remotePath));
    }

    static Path walPath(String servertype, String remotePath) {
        return root.resolve("wal").resolve(enc(servertype + "$" + remotePath));
    }

    /** Keeps a copy of the file under the entity and remote path. */
    public static void store(String entity, String remotePath, Path source) throws IOException {
        Path target = filePath(entity, remotePath);
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * One WAL message (walData of WALFile.sendWal): opr 1 adds the entry, 2 (checkpoint) drops
     * what came before, 3 deletes the WAL.
     */
    static synchronized void applyWal(Hashtable<String, String> walData) throws IOException {
        Path wal = walPath(walData.get("servertype"), walData.get("remotefilepath"));
        Hashtable<String, String> msg = (Hashtable<String, String>) HttpDataWraper.getObject(walData.get("walmsg"));
        switch (msg.get("opr")) {
            case "1":
                Hashtable<String, String> entry = new Hashtable<>();
                String data = msg.getOrDefault("data", "");
                entry.put("version", msg.get("version"));
                entry.put("uniqueid", msg.get("uniqueid"));
                entry.put("createdtime", msg.get("ctime"));
                entry.put("flag", msg.get("flag"));
                entry.put("opr", msg.get("opr"));
                entry.put("length", "" + data.getBytes(StandardCharsets.UTF_8).length);
                entry.put("seekpos", "" + (Files.exists(wal) ? Files.size(wal) : 0));
                entry.put("data", data);
                Files.write(wal, (HttpDataWraper.getString(entry) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                break;
            case "2":
                Files.write(wal, new byte[0]);
                break;
            default:
                Files.deleteIfExists(wal);
        }
    }

    private static Hashtable<String, String> params(HttpExchange ex) throws IOException {
        Hashtable<String, String> params = new Hashtable<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** entityid and remotefilepath (or key): the file's bytes, 404 when not kept. */
    private static void restoreFile(HttpExchange ex) throws IOException {
        Hashtable<String, String> p = params(ex);
        String remote = p.containsKey("remotefilepath") ? p.get("remotefilepath") : p.get("key");
        Path file = remote == null ? null : filePath(p.get("entityid"), remote);
        if (file == null || !Files.isRegularFile(file)) {
            answer(ex, 404, "not found".getBytes());
            return;
        }
        answer(ex, 200, Files.readAllBytes(file));
    }

    /** servertype and remotefilepath: the WAL entries since the last checkpoint, a JSON array. */
    private static void restoreWal(HttpExchange ex) throws IOException {
        Hashtable<String, String> p = params(ex);
        Path wal = walPath(p.get("servertype"), p.get("remotefilepath"));
        List<String> lines;
        synchronized (BackupServerStandIn.class) {
            lines = Files.exists(wal) ? Files.readAllLines(wal, StandardCharsets.UTF_8) : new ArrayList<>();
        }
        answer(ex, 200, ("[" + String.join(",", lines) + "]").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * chid (entity) and optional remotefilePath: deletes that file, or all the entity's files; a
     * remotefilePath without chid is a file kept with no entity (notifyBackup).
     */
    private static void deleteFile(HttpExchange ex) throws IOException {
        Hashtable<String, String> p = params(ex);
        String entity = p.get("chid");
        if (entity == null && !p.containsKey("remotefilePath")) {
            answer(ex, 400, "chid missing".getBytes());
            return;
        }
        Path target = p.containsKey("remotefilePath") ? filePath(entity, p.get("remotefilePath")) : root.resolve("files").resolve(enc(entity));
        if (Files.exists(target)) {
            try (Stream<Path> walk = Files.walk(target)) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        answer(ex, 200, "deleted".getBytes());
    }
}
