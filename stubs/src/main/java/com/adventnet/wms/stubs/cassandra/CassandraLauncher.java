package com.adventnet.wms.stubs.cassandra;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Not a stand-in: it starts the real Apache Cassandra server (org.apache.cassandra:cassandra-all,
 * which must be on the class path, e.g. target/cassandra-cp.txt of .ci/run) as a single node for
 * the tests and for local runs. It writes a cassandra.yaml under the data folder and runs
 * org.apache.cassandra.service.CassandraDaemon in this JVM, found by name so that the program's
 * build does not need the server jar. It logs at INFO to the standard output.
 * <p>
 * Usage: CassandraLauncher &lt;data folder&gt;; the node takes 127.0.0.1, CQL port 9042 and storage
 * port 7000. The JVM needs the options of stubs/cassandra/jvm17.options.
 */
public class CassandraLauncher {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: CassandraLauncher <datadir>");
			System.exit(2);
		}
		File dir = new File(args[0]).getAbsoluteFile();
		String address = "127.0.0.1";
		int nativePort = 9042;
		int storagePort = 7000;
		dir.mkdirs();
		File yaml = writeConf(dir, address, nativePort, storagePort);
		File logback = new File(dir, "logback.xml");
		try (Writer out = new FileWriter(logback)) {
			out.write("<configuration><appender name=\"OUT\" class=\"ch.qos.logback.core.ConsoleAppender\"><encoder><pattern>%d %-5level [%thread] %logger{20} - %msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"OUT\"/></root></configuration>\n");
		}
		System.setProperty("logback.configurationFile", logback.getPath());

		System.setProperty("cassandra.config", yaml.toURI().toString());
		System.setProperty("cassandra.storagedir", dir.getPath());
		System.setProperty("cassandra-foreground", "yes");
		System.setProperty("cassandra.skip_wait_for_gossip_to_settle", "0");
		System.setProperty("cassandra.ring_delay_ms", "100");
		System.setProperty("java.net.preferIPv4Stack", "true");
		Class.forName("org.apache.cassandra.service.CassandraDaemon").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}

	private static File writeConf(File dir, String address, int nativePort, int storagePort) throws IOException {
		File yaml = new File(dir, "cassandra.yaml");
		String[] lines = {
			"cluster_name: 'wms'",
			"num_tokens: 1",
			"initial_token: 0",
			"partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
			"endpoint_snitch: SimpleSnitch",
			"data_file_directories: ['" + new File(dir, "data").getPath() + "']",
			"commitlog_directory: '" + new File(dir, "commitlog").getPath() + "'",
			"saved_caches_directory: '" + new File(dir, "saved_caches").getPath() + "'",
			"hints_directory: '" + new File(dir, "hints").getPath() + "'",
			"cdc_raw_directory: '" + new File(dir, "cdc_raw").getPath() + "'",
			"commitlog_sync: periodic",
			"commitlog_sync_period: 10000ms",
			"seed_provider:",
			"  - class_name: org.apache.cassandra.locator.SimpleSeedProvider",
			"    parameters:",
			"      - seeds: '" + address + ":" + storagePort + "'",
			"listen_address: " + address,
			"rpc_address: " + address,
			"storage_port: " + storagePort,
			"native_transport_port: " + nativePort,
			"start_native_transport: true",
			"auto_snapshot: false",
			"concurrent_reads: 8",
			"concurrent_writes: 8",
		};
		try (Writer out = new FileWriter(yaml)) {
			for (String line : lines) {
				out.write(line);
				out.write('\n');
			}
		}
		return yaml;
	}
}
