/*
 * Stand-in for the grid admin server (an outside server: it provisions and commands the machines
 * of a grid, so it is not rebuilt here). It answers, on a loopback port, the paths that DC calls
 * (/associateWithGrid.do, /getServerConf.do, /attachToGrid.do, /getserverips.do, ...) from its own
 * conf folder, in this program's HttpDataWraper form, and holds the /qos WebSocket that QOSClient
 * connects to. It pushes grid operations to the servers of its grid over HTTP (POST
 * <server>/gridoperation, as DC.handleGridOperation(header, params) takes them).
 *
 *   java -cp <classes> com.adventnet.wms.stubs.gridadmin.GridAdminServer <conf folder>
 *
 * Conf folder:
 *   gridadmin.properties  host (address to listen on, default loopback), port, qosport, dcid, gackey (the grid access key it issues), clusters,
 *                         and per cluster: <c>.serverkey (secret key its servers present),
 *                         <c>.secondarykey, <c>.servers (ip:port of each server's web port, in
 *                         position order), <c>.allowedips, <c>.cdname, <c>.cdtype (wch | ipm),
 *                         <c>.cdversion, <c>.servingmode (RW | RO); command.<name> = a command
 *                         line with ${key} places for /executecommand.do.
 *   serverconf/<cluster>/<confname>  the HttpDataWraper text of each server conf of the cluster.
 * Both are read again on every request, so editing them changes the next answers.
 *
 * Paths for whoever drives the grid (a person or a test): /push.do (cluster, opr and the
 * operation's params: pushed to every server of the cluster; opr 1 / event-type 1 without
 * event-value sends the admin's distribution of cdcluster) and /qossend.do (message: sent to every
 * open /qos socket).
 */
package com.adventnet.wms.stubs.gridadmin;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.HttpDataWraper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GridAdminServer
{
    private static final Logger LOGGER = Logger.getLogger(GridAdminServer.class.getName());

    public static final String GRID_OPERATION_PATH = "/gridoperation";

    private final File home;
    private HttpServer http;
    private ServerSocket qosServer;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong auditVersion = new AtomicLong();

    /** IDC access key -> what it was issued for. */
    private final Map<String, Hashtable<String, String>> idcKeys = new ConcurrentHashMap<String, Hashtable<String, String>>();
    /** cluster -> last state reported (attached, prepared, detached, aborted). */
    private final Map<String, String> clusterStates = new ConcurrentHashMap<String, String>();
    private final List<QOSSocket> qosSockets = new CopyOnWriteArrayList<QOSSocket>();
    /** Every text message received on /qos, in order. */
    private final List<String> qosMessages = new CopyOnWriteArrayList<String>();

    public GridAdminServer(File home)
    {
        this.home = home;
    }

    public static void main(String[] args) throws Exception
    {
        if(args.length != 1 || !new File(args[0], "gridadmin.properties").isFile())
        {
            System.err.println("Usage: java " + GridAdminServer.class.getName() + " <conf folder with gridadmin.properties>");
            System.exit(1);
        }
        GridAdminServer server = new GridAdminServer(new File(args[0]));
        server.start();
        System.out.println("Grid admin stand-in on 127.0.0.1:" + server.getPort() + ", /qos on port " + server.getQOSPort());
    }

    public void start() throws IOException
    {
        Properties conf = conf();
        InetAddress loopback = conf.getProperty("host") == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(conf.getProperty("host"));
        http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(conf.getProperty("port", "0"))), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        qosServer = new ServerSocket(Integer.parseInt(conf.getProperty("qosport", "0")), 50, loopback);
        Thread acceptor = new Thread(this::acceptQOS, "GridAdmin-QOS");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop()
    {
        http.stop(0);
        try{qosServer.close();}catch(IOException e){}
        for(QOSSocket socket : qosSockets)
        {
            socket.close();
        }
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public int getQOSPort()
    {
        return qosServer.getLocalPort();
    }

    public List<String> getQOSMessages()
    {
        return qosMessages;
    }

    /** The /qos sockets open now. */
    public int getQOSSocketCount()
    {
        return qosSockets.size();
    }

    public String getClusterState(String cluster)
    {
        return clusterStates.get(cluster);
    }

    private Properties conf() throws IOException
    {
        Properties props = new Properties();
        try(InputStream in = new FileInputStream(new File(home, "gridadmin.properties")))
        {
            props.load(in);
        }
        return props;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        Object answer;
        int status = 200;
        try
        {
            Map<String, String> params = readParams(ex);
            answer = answer(path, params, ex);
            if(answer == null)
            {
                status = 404;
                answer = "Unknown path " + path;
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "GridAdmin--> Error while answering " + path, e);
            status = 500;
            answer = "error: " + e;
        }
        byte[] body = HttpDataWraper.getString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try(OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> params, HttpExchange ex) throws Exception
    {
        Properties conf = conf();
        String cluster = params.get("cluster");
        String serverKey = ex.getRequestHeaders().getFirst("x-serverseckey");
        String gacKey = ex.getRequestHeaders().getFirst("x-gackey");
        boolean serverAuth = serverKey != null && cluster != null && serverKey.equals(conf.getProperty(cluster + ".serverkey"));
        boolean gacAuth = gacKey != null && gacKey.equals(conf.getProperty("gackey"));
        LOGGER.info("GridAdmin--> " + path + " from " + ex.getRequestHeaders().getFirst("x-req-origin") + " params=" + params.keySet());

        switch(path)
        {
            case "/push.do":
                return push(conf, params);
            case "/qossend.do":
                return sendQOS(params.get("message"));
            case "/associateWithGrid.do":
                if(!serverAuth)
                {
                    return "invalid";
                }
                handOverGACKey(conf, cluster);
                return "success";
            case "/attachToGrid.do":
                if(!serverAuth)
                {
                    return "failed";
                }
                clusterStates.put(cluster, "attached prov-type=" + params.get("prov-type") + " provid=" + params.get("provid"));
                handOverGACKey(conf, cluster);
                return "success";
            case "/getServerConf.do":
                if("initial".equals(params.get("conf-type")) ? !serverAuth : !gacAuth)
                {
                    return "invalid";
                }
                if("initial".equals(params.get("conf-type")))
                {
                    handOverGACKey(conf, cluster);
                    return serverConfs(cluster);
                }
                return HttpDataWraper.getObject(readConf(cluster, params.get("conf-type")));
            case "/verifyAccessKey.do":
                return verifyAccessKey(conf, params, serverAuth, gacAuth);
        }

        if(!gacAuth)
        {
            return "invalid";
        }
        switch(path)
        {
            case "/notifyPreparedState.do":
                clusterStates.put(cluster, "prepared");
                return "success";
            case "/detachFromGrid.do":
                clusterStates.put(cluster, "detached");
                return "success";
            case "/abortar.do":
                clusterStates.put(cluster, "aborted ip=" + params.get("ip"));
                return "success";
            case "/reAssociate.do":
                return servers(conf, clusterOf(conf, params.get("ip"))).isEmpty() ? "failed" : "Success";
            case "/getserverips.do":
                return serverIps(conf, params, ex.getRemoteAddress().getAddress().getHostAddress());
            case "/getallowedips.do":
                String allowed = conf.getProperty(params.get("clustername") + ".allowedips");
                return allowed != null ? new ArrayList<String>(split(allowed)) : ips(servers(conf, params.get("clustername")), false);
            case "/getClusterDistribution.do":
                return clusterDistribution(conf, params.get("cluster"));
            case "/executecommand.do":
                return executeCommand(conf, params.get("command"), (Map<String, String>) HttpDataWraper.getObject(params.get("replace-map")));
            case "/importConf.do":
                File imported = new File(home, "imported" + File.separator + cluster + ".conf");
                imported.getParentFile().mkdirs();
                Files.write(imported.toPath(), params.get("conf-map").getBytes(StandardCharsets.UTF_8));
                return "success";
            case "/goaudit.do":
                LOGGER.info("GridAdmin--> Audit " + params.get("opr") + " by " + params.get("user") + " cluster=" + cluster + " msg=" + params.get("msg") + " version=" + params.get("version"));
                return "start".equals(params.get("opr")) ? String.valueOf(auditVersion.incrementAndGet()) : "success";
        }
        return null;
    }

    private static Map<String, String> readParams(HttpExchange ex) throws IOException
    {
        Map<String, String> params = new Hashtable<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        parseForm(body.toString(StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params)
    {
        if(form == null || form.isEmpty())
        {
            return;
        }
        for(String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if(eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- confs, servers and distributions ----

    private String readConf(String cluster, String confName) throws IOException
    {
        File file = new File(home, "serverconf" + File.separator + cluster + File.separator + confName);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "{}";
    }

    private Hashtable<String, String> serverConfs(String cluster) throws IOException
    {
        Hashtable<String, String> confs = new Hashtable<String, String>();
        String[] names = new File(home, "serverconf" + File.separator + cluster).list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        for(String name : names)
        {
            confs.put(name, readConf(cluster, name));
        }
        confs.put("serverconf-list", String.join(",", names));
        return confs;
    }

    private static List<String> split(String list)
    {
        List<String> items = new ArrayList<String>();
        if(list != null)
        {
            for(String item : list.split(","))
            {
                if(!item.trim().isEmpty())
                {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /** ip:port of each server of the cluster, in position order. */
    private static List<String> servers(Properties conf, String cluster)
    {
        return split(cluster == null ? null : conf.getProperty(cluster + ".servers"));
    }

    private static List<String> clusters(Properties conf)
    {
        return split(conf.getProperty("clusters"));
    }

    private static String clusterOf(Properties conf, String ip)
    {
        for(String cluster : clusters(conf))
        {
            if(ips(servers(conf, cluster), false).contains(ip))
            {
                return cluster;
            }
        }
        return null;
    }

    private static ArrayList<String> ips(List<String> servers, boolean withPort)
    {
        ArrayList<String> ips = new ArrayList<String>();
        for(String server : servers)
        {
            ips.add(withPort ? server : server.split(":")[0]);
        }
        return ips;
    }

    /**
     * clustername: {"ips": [...]}, or with opr=getposition {clustername: {position: ip}};
     * servertype: the same per cluster of that type. With selfconn=false the asking ip is left out.
     */
    private static Hashtable<String, Object> serverIps(Properties conf, Map<String, String> params, String askingIp)
    {
        boolean withPort = Boolean.parseBoolean(params.get("withport"));
        boolean withPosition = "getposition".equals(params.get("opr"));
        boolean self = !"false".equals(params.get("selfconn"));
        List<String> clusters = new ArrayList<String>();
        if(params.get("clustername") != null)
        {
            clusters.add(params.get("clustername"));
        }
        else
        {
            for(String cluster : clusters(conf))
            {
                if(cluster.split("-")[0].equals(params.get("servertype")))
                {
                    clusters.add(cluster);
                }
            }
        }
        Hashtable<String, Object> answer = new Hashtable<String, Object>();
        for(String cluster : clusters)
        {
            List<String> servers = servers(conf, cluster);
            Hashtable<String, String> byPosition = new Hashtable<String, String>();
            ArrayList<String> ips = new ArrayList<String>();
            for(int i = 0; i < servers.size(); i++)
            {
                String ip = servers.get(i).split(":")[0];
                if(!self && ip.equals(askingIp))
                {
                    continue;
                }
                String entry = withPort ? servers.get(i) : ip;
                byPosition.put(String.valueOf(i + 1), entry);
                ips.add(entry);
            }
            if(withPosition)
            {
                answer.put(cluster, byPosition);
            }
            else if(params.get("clustername") != null)
            {
                answer.put("ips", ips);
            }
            else
            {
                answer.put(cluster, ips);
            }
        }
        return answer;
    }

    /**
     * {dcid, cdname, servingmode: {cluster: mode}, cddetails: {cluster: text of {type, cur | rcv + ips}}}:
     * each server's weight is its position.
     */
    private static Hashtable<String, Object> clusterDistribution(Properties conf, String cluster)
    {
        Hashtable<String, String> servingModes = new Hashtable<String, String>();
        for(String c : clusters(conf))
        {
            servingModes.put(c, conf.getProperty(c + ".servingmode", "RW"));
        }
        Hashtable<String, String> weights = new Hashtable<String, String>();
        List<String> ips = ips(servers(conf, cluster), false);
        for(int i = 0; i < ips.size(); i++)
        {
            weights.put(ips.get(i), String.valueOf(i + 1));
        }
        String version = conf.getProperty(cluster + ".cdversion", "1");
        Hashtable<String, Object> detail = new Hashtable<String, Object>();
        String type = conf.getProperty(cluster + ".cdtype", "wch");
        detail.put("type", type);
        if("ipm".equals(type))
        {
            detail.put("rcv", version);
            detail.put("ips", weights);
        }
        else
        {
            Hashtable<String, Object> cur = new Hashtable<String, Object>();
            cur.put("version", version);
            cur.put("servers", weights);
            detail.put("cur", cur);
        }
        Hashtable<String, String> details = new Hashtable<String, String>();
        details.put(cluster, HttpDataWraper.getString(detail));

        Hashtable<String, Object> cd = new Hashtable<String, Object>();
        cd.put("dcid", conf.getProperty("dcid", "1"));
        cd.put("cdname", conf.getProperty(cluster + ".cdname", "idbcd"));
        cd.put("servingmode", servingModes);
        cd.put("cddetails", details);
        return cd;
    }

    // ---- keys ----

    private Object verifyAccessKey(Properties conf, Map<String, String> params, boolean serverAuth, boolean gacAuth)
    {
        String opr = params.get("opr");
        if(opr == null && params.containsKey("x-secondaryseckey"))
        {
            String secondary = conf.getProperty(params.get("cluster") + ".secondarykey");
            return gacAuth && secondary != null && secondary.equals(params.get("x-secondaryseckey")) ? "valid" : "invalid";
        }
        if(opr == null)
        {
            // A server checks a GAC key pushed to it, with its own server key.
            return serverAuth && conf.getProperty("gackey").equals(params.get("x-gackey")) ? "valid" : "invalid";
        }
        if(!gacAuth)
        {
            return "invalid";
        }
        String type = params.get("accesskeytype");
        if("getIDCkey".equals(opr))
        {
            Hashtable<String, String> answer = new Hashtable<String, String>();
            long expiry;
            try
            {
                expiry = Long.parseLong(params.get("expirytime"));
            }
            catch(Exception e)
            {
                answer.put("status", "101");
                answer.put("err-msg", "Invalid expirytime " + params.get("expirytime"));
                return answer;
            }
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            Hashtable<String, String> record = new Hashtable<String, String>();
            record.put("type", String.valueOf(type));
            record.put("srcdc", conf.getProperty("dcid", "1"));
            record.put("expiry", String.valueOf(System.currentTimeMillis() + expiry));
            for(String name : new String[] {"dcid", "ip", "data"})
            {
                if(params.get(name) != null)
                {
                    record.put(name, params.get(name));
                }
            }
            idcKeys.put(key, record);
            answer.put("status", "100");
            answer.put("accesskey", key);
            return answer;
        }
        if("verifyIDCkey".equals(opr))
        {
            Hashtable<String, String> record = idcKeys.get(String.valueOf(params.get("x-idcacckey")));
            String status;
            if(record == null || !record.get("type").equals(type) || !record.get("srcdc").equals(params.get("dcid"))
                    || (record.get("ip") != null && params.get("ip") != null && !record.get("ip").equals(params.get("ip"))))
            {
                status = "202";
            }
            else if(Long.parseLong(record.get("expiry")) < System.currentTimeMillis())
            {
                status = "201";
            }
            else
            {
                status = "200";
            }
            if(!"data".equals(type))
            {
                return status;
            }
            Hashtable<String, String> answer = new Hashtable<String, String>();
            answer.put("status", status);
            if("200".equals(status))
            {
                answer.put("data", record.get("data"));
            }
            else
            {
                answer.put("err-msg", "201".equals(status) ? "Access key expired" : "Invalid access key");
            }
            return answer;
        }
        return "invalid";
    }

    // ---- commands ----

    private static Hashtable<String, Object> executeCommand(Properties conf, String command, Map<String, String> replaceMap) throws Exception
    {
        Hashtable<String, Object> answer = new Hashtable<String, Object>();
        answer.put("command", command);
        answer.put("replace-map", replaceMap == null ? new Hashtable<String, String>() : replaceMap);
        String line = conf.getProperty("command." + command);
        if(line == null)
        {
            answer.put("status", "1");
            answer.put("msg", "Unknown command " + command);
            return answer;
        }
        List<String> args = new ArrayList<String>();
        for(String arg : line.trim().split("\\s+"))
        {
            if(replaceMap != null)
            {
                for(Map.Entry<String, String> entry : replaceMap.entrySet())
                {
                    arg = arg.replace("${" + entry.getKey() + "}", entry.getValue());
                }
            }
            args.add(arg);
        }
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if(!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroy();
        }
        answer.put("status", process.exitValue() == 0 ? "0" : "1");
        answer.put("msg", output);
        return answer;
    }

    // ---- pushes to the servers ----

    /**
     * Pushes one grid operation to every server of the cluster; answers {server: its answer}.
     */
    private Hashtable<String, String> push(Properties conf, Map<String, String> params) throws IOException
    {
        String cluster = params.remove("cluster");
        String opr = params.remove("opr");
        if("1".equals(opr) && "1".equals(params.get("event-type")) && !params.containsKey("event-value"))
        {
            params.put("event-value", HttpDataWraper.getString(clusterDistribution(conf, params.remove("cdcluster"))));
        }
        Hashtable<String, String> answers = new Hashtable<String, String>();
        for(String server : servers(conf, cluster))
        {
            answers.put(server, String.valueOf(pushTo(conf, cluster, server, opr, params)));
        }
        return answers;
    }

    private static Object pushTo(Properties conf, String cluster, String server, String opr, Map<String, String> params)
    {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("opr", opr);
        headers.put("x-gackey", conf.getProperty("gackey"));
        headers.put("x-serverseckey", conf.getProperty(cluster + ".serverkey", ""));
        try
        {
            return new HttpConnection("http://" + server + GRID_OPERATION_PATH, 20000, 5000).doPost(new Hashtable<String, String>(params), headers);
        }
        catch(IOException e)
        {
            LOGGER.info("GridAdmin--> Push of opr " + opr + " to " + server + " failed: " + e);
            return "unreachable";
        }
    }

    /**
     * Gives the grid access key (opr 12) to the servers of a cluster one of which has just
     * authenticated with its server key; each is tried for a while, as it may still be starting.
     */
    private void handOverGACKey(Properties conf, String cluster)
    {
        Thread pusher = new Thread(() -> {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("x-gackey", conf.getProperty("gackey"));
            for(String server : servers(conf, cluster))
            {
                for(int i = 0; i < 15 && !"true".equals(pushTo(conf, cluster, server, "12", params)); i++)
                {
                    try{Thread.sleep(1000);}catch(InterruptedException e){return;}
                }
            }
        }, "GridAdmin-GACKey-" + cluster);
        pusher.setDaemon(true);
        pusher.start();
    }

    // ---- /qos WebSocket ----

    private String sendQOS(String message)
    {
        int sent = 0;
        for(QOSSocket socket : qosSockets)
        {
            if(socket.send(message))
            {
                sent++;
            }
        }
        return String.valueOf(sent);
    }

    private void acceptQOS()
    {
        while(!qosServer.isClosed())
        {
            try
            {
                Socket socket = qosServer.accept();
                Thread reader = new Thread(() -> new QOSSocket(socket).run(), "GridAdmin-QOS-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            }
            catch(IOException e)
            {
                if(!qosServer.isClosed())
                {
                    LOGGER.log(Level.WARNING, "GridAdmin--> QOS accept failed", e);
                }
            }
        }
    }

    /** One RFC 6455 server connection: text messages in, text messages out, pings answered. */
    private class QOSSocket
    {
        private final Socket socket;
        private OutputStream out;

        QOSSocket(Socket socket)
        {
            this.socket = socket;
        }

        void run()
        {
            try
            {
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                String key = null;
                String requestLine = readLine(in);
                for(String line = readLine(in); !line.isEmpty(); line = readLine(in))
                {
                    if(line.toLowerCase().startsWith("sec-websocket-key:"))
                    {
                        key = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                if(key == null || !requestLine.startsWith("GET /qos"))
                {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    socket.close();
                    return;
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                qosSockets.add(this);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while(true)
                {
                    int first = in.read();
                    if(first < 0)
                    {
                        break;
                    }
                    int second = in.read();
                    long length = second & 0x7f;
                    if(length == 126)
                    {
                        length = (in.read() << 8) | in.read();
                    }
                    else if(length == 127)
                    {
                        length = 0;
                        for(int i = 0; i < 8; i++)
                        {
                            length = (length << 8) | in.read();
                        }
                    }
                    byte[] mask = (second & 0x80) != 0 ? in.readNBytes(4) : null;
                    byte[] payload = in.readNBytes((int) length);
                    for(int i = 0; mask != null && i < payload.length; i++)
                    {
                        payload[i] ^= mask[i % 4];
                    }
                    int opcode = first & 0x0f;
                    if(opcode == 8)
                    {
                        writeFrame(0x88, payload);
                        break;
                    }
                    if(opcode == 9)
                    {
                        writeFrame(0x8A, payload);
                        continue;
                    }
                    if(opcode == 0 || opcode == 1 || opcode == 2)
                    {
                        message.write(payload);
                        if((first & 0x80) != 0)
                        {
                            String text = message.toString(StandardCharsets.UTF_8);
                            message.reset();
                            qosMessages.add(text);
                            LOGGER.fine("GridAdmin--> QOS message: " + text);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.FINE, "GridAdmin--> QOS socket ended", e);
            }
            finally
            {
                close();
            }
        }

        synchronized boolean send(String text)
        {
            try
            {
                writeFrame(0x81, text.getBytes(StandardCharsets.UTF_8));
                return true;
            }
            catch(IOException e)
            {
                close();
                return false;
            }
        }

        private synchronized void writeFrame(int first, byte[] payload) throws IOException
        {
            out.write(first);
            if(payload.length < 126)
            {
                out.write(payload.length);
            }
            else if(payload.length < 65536)
            {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            else
            {
                out.write(127);
                for(int i = 7; i >= 0; i--)
                {
                    out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
                }
            }
            out.write(payload);
            out.flush();
        }

        void close()
        {
            qosSockets.remove(this);
            try{socket.close();}catch(IOException e){}
        }

        private String readLine(InputStream in) throws IOException
        {
            StringBuilder line = new StringBuilder();
            for(int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            {
                if(c != '\r')
                {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }
}
