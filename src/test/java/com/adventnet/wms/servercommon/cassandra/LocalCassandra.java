package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * The Cassandra that .ci/run starts on the loopback CQL port 9042, joined as the start joins it:
 * DC from a dc.conf-like map, the TP inventory's "cassandra" section, then
 * CassandraConfManager.initialize on a server home holding the shipped cassandra.conf (switched
 * on) and schema.
 */
public class LocalCassandra {

	public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

	public static boolean isUp() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(HOST, 9042), 1000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A server home in dir with the shipped conf files named, cassandra.conf switched on. */
	public static File serverHome(File dir, String... confFiles) throws Exception {
		File conf = new File(dir, "conf");
		conf.mkdirs();
		for (String name : confFiles) {
			Files.copy(new File("serverhome/conf", name).toPath(), new File(conf, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File cassandraConf = new File(conf, "cassandra.conf");
		String text = new String(Files.readAllBytes(cassandraConf.toPath()), "UTF-8");
		Files.write(cassandraConf.toPath(), text.replace("enabled=false", "enabled=true").getBytes("UTF-8"));
		return dir;
	}

	public static void start(File serverHome) throws Exception {
		HashMap<String, String> dc = new HashMap<>();
		dc.put("dcid", "1");
		dc.put("cluster", "wms-main");
		DC.initialise(dc);
		TPInventoryManager.handleInventoryConf("{\"cassandra\":{\"wms\":{\"primaryseeds\":\"" + HOST + "\",\"primarydc\":\"datacenter1\"}}}", false);
		if (!CassandraConfManager.initialize(serverHome.getPath())) {
			throw new IllegalStateException("cassandra.conf is off");
		}
	}
}
