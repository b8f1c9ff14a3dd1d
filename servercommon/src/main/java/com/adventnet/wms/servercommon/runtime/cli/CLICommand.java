package com.adventnet.wms.servercommon.runtime.cli;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * One admin command: the runtime key it is sent to and its definition, read from
 * {@code <server.home>/conf/cli/<command>.conf} (a properties file):
 * <ul>
 * <li>{@code param.<option>=<parameter>}: the option {@code -<option>} is passed to the runtime
 * as {@code <parameter>};</li>
 * <li>{@code static.<parameter>=<value>}: a parameter always sent with the command;</li>
 * <li>{@code man=<text>}: the manual page;</li>
 * <li>any other key is a header ({@code usage}, {@code role} = roles allowed besides admin, such
 * as {@code dev}, and whatever the reply should carry).</li>
 * </ul>
 * A command without a file has no headers, and its options reach the runtime under their own
 * names; a command whose file declares params accepts only those options.
 */
public class CLICommand {

	private static final Logger LOGGER = Logger.getLogger(CLICommand.class.getName());
	private static final String PARAM_PREFIX = "param.";
	private static final String STATIC_PREFIX = "static.";
	private static final String MAN = "man";

	private final String command;
	private final String runtimeKey;
	private final Properties cmdHeaders = new Properties();
	private final Hashtable<String, String> cmdParams = new Hashtable<String, String>();
	private final Hashtable<String, String> staticParams = new Hashtable<String, String>();
	private String man;

	public CLICommand(String command, String runtimeKey) throws Exception {
		this.command = command;
		this.runtimeKey = runtimeKey;
		File conf = new File(ServerUtil.serverHome + File.separator + "conf" + File.separator + "cli" + File.separator + command + ".conf");
		if (!conf.exists()) {
			LOGGER.fine("No definition file for command " + command + ": " + conf);
			return;
		}
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(conf)) {
			props.load(is);
		}
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key).trim();
			if (key.startsWith(PARAM_PREFIX)) {
				cmdParams.put(key.substring(PARAM_PREFIX.length()), value);
			} else if (key.startsWith(STATIC_PREFIX)) {
				staticParams.put(key.substring(STATIC_PREFIX.length()), value);
			} else if (key.equals(MAN)) {
				man = value;
			} else {
				cmdHeaders.setProperty(key, value);
			}
		}
	}


	public String getRuntimeKey() {
		return runtimeKey;
	}

	public String getCmdHeaders(String name) {
		return cmdHeaders.getProperty(name);
	}

	public Properties getCmdHeaders() {
		return cmdHeaders;
	}

	/**
	 * The runtime parameter for an option, or null when the command declares its options and this
	 * is not one of them.
	 */
	public String getCmdParams(String option) {
		if (cmdParams.isEmpty()) {
			return option;
		}
		return cmdParams.get(option);
	}

	public Hashtable<String, String> getStaticParams() {
		return new Hashtable<String, String>(staticParams);
	}

	/** The man text of the file, or one built from the usage and the declared options. */
	public String getMan() {
		if (man != null) {
			return man;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("NAME\n\t").append(command).append("\n");
		String usage = cmdHeaders.getProperty("usage");
		if (usage != null) {
			sb.append("USAGE\n\t").append(usage).append("\n");
		}
		if (!cmdParams.isEmpty()) {
			sb.append("OPTIONS\n");
			for (String option : new TreeSet<String>(cmdParams.keySet())) {
				sb.append("\t-").append(option).append(" <").append(cmdParams.get(option)).append(">\n");
			}
		}
		return sb.toString();
	}
}
