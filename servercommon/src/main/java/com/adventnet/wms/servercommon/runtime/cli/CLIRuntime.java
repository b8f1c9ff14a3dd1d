/*
 * Runs text commands for a server command-line interface. A command string taken from request
 * params is parsed into a command name, "-option value" pairs and free arguments. The name is
 * checked against a static registry that is loaded on first use from command.conf plus built-in
 * names. Option names are then mapped to the parameter names the command expects, and the call
 * goes to RuntimeAdmin.execute under that command's runtime key. "usage" and "man" are answered
 * locally from the same registry. Every path returns a Hashtable with "data" and "cmdStatus",
 * sometimes with "render" and the command's headers.
 */
package com.adventnet.wms.servercommon.runtime.cli;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CLIRuntime extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(CLIRuntime.class.getName());
    private static final String DATA = "data";
    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";
    private static final String COMMAND_STATUS = "cmdStatus";
    private static final String INVALID_COMMAND = "Invalid command/command params";
    /**
     * Becomes true after the first initialize() finishes, because initialize() returns true even
     * when single commands fail to load; later executeCommand calls then skip loading.
     */
    private static boolean initialize = false;
    /**
     * Names answered inside this class; they are not in commandMap and never reach RuntimeAdmin.
     */
    private static final ArrayList<String> SYSTEM_COMMAND = new ArrayList<>();
    /**
     * Command name to its CLICommand, which supplies the runtime key, headers, parameter-name
     * mapping, static params and man text.
     */
    private static ConcurrentHashMap<String, CLICommand> commandMap = new ConcurrentHashMap<>();
    /**
     * Usage text of every loaded command that has a "usage" header; this is what an admin sees.
     */
    private static ConcurrentHashMap<String, String> commandUsageMap = new ConcurrentHashMap<>();
    /**
     * Subset of commandUsageMap whose "role" header contains "dev". It also serves as the
     * allow-list for role "dev" in executeCommand, so a command with no usage header can never be
     * run by a dev.
     */
    private static ConcurrentHashMap<String, String> devCommandUsageMap = new ConcurrentHashMap<>();
    /**
     * Ends with a separator so a file name such as command.conf can be appended directly.
     */
    private static String cliConfDir = ServerUtil.serverHome + File.separator + "conf" + File.separator + "cli" + File.separator;
   
    static {
        SYSTEM_COMMAND.add("usage");
        SYSTEM_COMMAND.add("man");
    }
    
    /**
     * Pulls the command line and caller fields out of params. An exception here, such as a
     * non-String value failing the cast, yields only an "error" key, without "data" or
     * "cmdStatus".
     */
    @Override
    public Hashtable<String, Object> getInfo(Hashtable params) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            String command = (String) params.get("command"); // No I18N
            String zuid = (String) params.get("_zuid"); // No I18N
            String role = (String) params.get("_role"); // No I18N
            String prd = (String) params.get("_prd");
            String executionLevel = (String) params.get("_execlevel");
            cmdOutput = executeCommand(command, zuid, role, prd, executionLevel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while hnadling data inside CLIRuntime " + params, e); // No I18N
            cmdOutput.put("error", "Exception while executing. Exception: " + e.getMessage());
        }
        return cmdOutput;
    }

    /**
     * The built-in names are added after command.conf is read, so a built-in replaces a file entry
     * with the same name. For example, "status" mapped to "x" in the file still ends up with
     * runtime key "status". A missing file becomes empty Properties, so the built-ins still load.
     */
    public static boolean initialize() {
    	 Properties commandConf = ServerUtil.getProperties(cliConfDir + "command.conf");
         if (commandConf == null) {
        	 commandConf = new Properties();
         }
        
        // Common command in all products.
      	putCommonCommandNames(commandConf);
	        
        // Add all the above commands in local map.
        for (String command : commandConf.stringPropertyNames()) {
            String runtimeKey = (String) commandConf.get(command);
            try {
                // A command whose CLICommand cannot be built is logged and skipped; the remaining
                // commands still load.
                CLICommand cliCommand = new CLICommand(command, runtimeKey);
                String usage = cliCommand.getCmdHeaders("usage"); // No I18N
                if (usage != null) {
                    String role = cliCommand.getCmdHeaders("role"); // No I18N
                    // Substring match, so a role header like "admin,dev" also puts the command on
                    // the dev list.
                    if (role != null && role.contains("dev")) {
                        devCommandUsageMap.put(command, usage);
                    }
                    commandUsageMap.put(command, usage);
                }
                commandMap.put(command, cliCommand);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "NSERR--> Error while loading command `" + command + "` for runtimeKey `" + runtimeKey + "`", e);
            }
        }
        return true;
    }
    
    /**
     * Each built-in name maps to a runtime key equal to itself.
     */
    private static void putCommonCommandNames(Properties commandConf){
    	
    	commandConf.put("statsdb", "statsdb");
        commandConf.put("wmsredis", "wmsredis");
        commandConf.put("status", "status");
        commandConf.put("arstatus", "arstatus");
        commandConf.put("testhreadstats", "testhreadstats");
        commandConf.put("seqtes", "seqtes");
        commandConf.put("tesblock", "tesblock");
        commandConf.put("tesiso", "tesiso");
        commandConf.put("tesdebug", "tesdebug");
        commandConf.put("tesdrain", "tesdrain");
        commandConf.put("tpestats", "tpestats");
        commandConf.put("desconfig", "desconfig");
        commandConf.put("wcp", "wcp");
        commandConf.put("loglevel", "loglevel");
        commandConf.put("wmslogger", "wmslogger");
        commandConf.put("idbloadtest", "idbloadtest");
        commandConf.put("ftsloadtest", "ftsloadtest");
        commandConf.put("bq", "bq");
        commandConf.put("threadinfo", "threadinfo");
        commandConf.put("tpinfo", "tpinfo");
        commandConf.put("scn", "scn");
        commandConf.put("activitymonitor", "activitymonitor");
        commandConf.put("componentsblog", "componentsblog");
        commandConf.put("getversioninfo", "getversioninfo");
        commandConf.put("wmstpe", "wmstpe");
        
        addAWSCommandConf(commandConf);
    }
    
    /**
     * Several names share the runtime key "aws/updateconf". Whatever tells them apart reaches that
     * runtime only through each command's mapped option names and static params added in
     * executeCommand.
     */
    private static void addAWSCommandConf(Properties commandConf) {
    	
        commandConf.put("viewawsadapterconf", "aws/updateconf");
        commandConf.put("editawsadapterconf", "aws/updateconf");
        commandConf.put("removeawsadapterconf", "aws/updateconf");
        commandConf.put("viewawswebengineconf", "aws/updateconf");
        commandConf.put("viewawsdomainmap", "aws/updateconf");
        commandConf.put("viewawsportmap", "aws/updateconf");
        commandConf.put("awstpestats", "aws/tpe");
    }

    /**
     * Checks run in a fixed order: parse, known name, options-or-arguments, system command, dev
     * allow-list, option mapping. Only after all of them is the runtime called. Any exception
     * becomes a failed status with the exception message, or "Unknown" if there is none.
     */
    public static Hashtable<String, Object> executeCommand(String cmdStr, String zuid, String role, String prd, String executionLevel) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            
            if (!initialize) {
                initialize = initialize();
            }
            Hashtable<String, Object> parsedCommand = parseCommand(cmdStr, false);
            if(parsedCommand == null) {            	
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
            String command = (String) parsedCommand.get("command"); // No I18N
            // System commands pass this check even though commandMap does not hold them.
            if (!commandMap.containsKey(command) && !isSystemCommand(command)) {
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
            String arguments = (String) parsedCommand.get("arguments"); // No I18N
            Hashtable<String, String> options = (Hashtable) parsedCommand.get("options"); // No I18N
            // A command may carry options or free arguments but not both. "usage -x 1 foo" parses
            // to options {x=1} and arguments "foo", so it is rejected.
            if (!arguments.isEmpty() && !options.isEmpty()) {
                cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
            // Handled before the dev check, so usage and man apply their own role filtering.
            if (isSystemCommand(command)) {
                return executeSystemCommand(command, options, arguments, role);
            }
            // Only "dev" is restricted here; other roles go on to the runtime, which may answer
            // "unauthorized".
            if (role.equals("dev") && !devCommandUsageMap.containsKey(command)) {
                cmdOutput.put(DATA, "You are not allowed to execute this command.");
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
           
            // Null when any option is not a known parameter of this command.
            Hashtable<String, String> paramsMap = replaceParamName(command, options);
            
            if(paramsMap == null) {
            	cmdOutput.put(DATA, INVALID_COMMAND);
                cmdOutput.put(COMMAND_STATUS, FAILED);
                return cmdOutput;
            }
            CLICommand cliCommand = commandMap.get(command);
            // Static params are merged after the user's options, so they replace a user value
            // under the same name.
            Hashtable staticParams = cliCommand.getStaticParams();
            if (!staticParams.isEmpty()) {
                paramsMap.putAll(staticParams);
            }
            // Caller fields go in last, overriding any option or static param that uses the same
            // key.
            if (zuid != null) {
                paramsMap.put("_zuid", zuid); // No I18N
            }
            if (role != null) {
                paramsMap.put("_role", role); // No I18N
            }
            if(prd != null) {
            	paramsMap.put("_prd", prd); // No I18N
            }
            if(executionLevel != null) {
            	paramsMap.put("_execlevel", executionLevel);
            }
            Hashtable<?, ?> output = RuntimeAdmin.execute(cliCommand.getRuntimeKey(), paramsMap);
            if (output.containsKey("error")) { // No I18N
                cmdOutput.put(DATA, output);
                cmdOutput.put(COMMAND_STATUS, FAILED);
            } else if (output.containsKey("unauthorized")) { // No I18N
                cmdOutput.put(DATA, "Access Denied. Contact Super Admin.");
                cmdOutput.put(COMMAND_STATUS, SUCCESS);

            } else {
                cmdOutput.put(DATA, output);
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
            }
            if (output.containsKey("_ADD_CLI_RENDER_TYPE")) {
                // The output map is the same object already stored under "data", so removing the
                // key also hides it from the shown data. For "html", data becomes just the "html"
                // entry and headers are not added.
                String renderType = (String) output.remove("_ADD_CLI_RENDER_TYPE"); // No I18N
                cmdOutput.put("render", renderType);
                if ("html".equals(renderType)) {
                    cmdOutput.put(DATA, output.get("html"));
                    cmdOutput.put(COMMAND_STATUS, SUCCESS);
                    cmdOutput.put("render", "html");
                    LOGGER.info(HttpDataWraper.getString(cmdOutput));
                    return cmdOutput;
                }
            }

            // Every header except "usage" is copied to the top level of the reply. A header with
            // the name "data", "cmdStatus" or "render" would overwrite that entry.
            Properties cmdHeaders = cliCommand.getCmdHeaders();
            for (String cmdHeaderName : cmdHeaders.stringPropertyNames()) {
                if (cmdHeaderName.equals("usage")) {
                    continue;
                }
                String value = (String) cmdHeaders.get(cmdHeaderName);
                cmdOutput.put(cmdHeaderName, value);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while executing command = " + cmdStr + " zuid = " + zuid + " prd = " + prd + " role = " + role, e);
            cmdOutput.put(DATA, e.getMessage() != null ? e.getMessage() :"Unknown");
            cmdOutput.put(COMMAND_STATUS, FAILED);
        }
        return cmdOutput;
    }

    /**
     * Splits a command line into the command name, its "-option value" pairs
     * and the remaining free arguments.
     *
     * @return hashtable with the keys "command", "options" (a hashtable of
     * option name to value) and "arguments" (the leftover text)
     */
    private static Hashtable<String, Object> parseCommand(String cmdStr, boolean suggestions) {
        // Only the first space separates the name from the rest. A leading space gives an empty
        // name, which then fails the registry lookup.
        String[] cmdopts = cmdStr.split(" ", 2); // No I18N
        String command = cmdopts[0];
        Hashtable<String, String> options = new Hashtable<>();
        Hashtable<String, Object> parsedCommand = new Hashtable<>();
        String arguments = "";
        if (cmdopts.length > 1) {
            arguments = cmdopts[1].trim();
            // Splitting on single spaces leaves empty tokens where spaces repeat; the length check
            // skips them.
            String[] optsstr = arguments.split(" ");
            for (int i = 0; i < optsstr.length; i++) {
                if (optsstr[i].length() > 0 && optsstr[i].charAt(0) == '-') {
                    String cmdopt = optsstr[i].substring(1);
                    if (i + 1 < optsstr.length) {
                        i++;
                        String value = optsstr[i];
                        // A quoted value gathers tokens until one ends with a quote, then the
                        // outer quotes are dropped. For example, -msg "hello world" arrives as
                        // tokens "hello and world", is rebuilt as "hello world", and is stored as
                        // hello world.
                        if (value.startsWith("\"")) {
                            StringBuilder opt_value = new StringBuilder(value);
                            while (!value.endsWith("\"") && i + 1 < optsstr.length) {
                                i++;
                                value = optsstr[i];
                                opt_value.append(" ").append(value);
                            }
                            // The consumed option text is cut out of arguments so only free text
                            // remains. Pattern.quote makes regex characters in values match
                            // literally, and only the first occurrence is removed.
                            arguments = arguments.replaceFirst(Pattern.quote("-" + cmdopt + " " + opt_value), "");
                            options.put(cmdopt, opt_value.substring(1, opt_value.length() - 1));
                        } else {
                            // When the next token is itself an option, the index steps back so it
                            // is parsed next, and this option gets an empty value. For example,
                            // "-a -b 2" gives a="" and b="2".
                            if (value.startsWith("-")) {
                                i--;
                                value = "";
                            }
                            // With suggestions on, a value that is the last token is not taken as
                            // an option value. executeCommand always passes false, so there it is
                            // always taken.
                            if (!suggestions || (suggestions && i < optsstr.length - 1)) {
                            	arguments = arguments.replaceFirst(Pattern.quote("-" + cmdopt + " " + value), "");
                                options.put(cmdopt, value);
                            }
                        }
                    } else {
                        // An option that is the last token gets an empty value.
                        options.put(cmdopt, "");
                        arguments = arguments.replaceFirst(Pattern.quote("-" + cmdopt), "");
                    }

                }
            }
        }
        // Removing options leaves stray spaces, so the leftover is trimmed before it is compared
        // with empty in executeCommand.
        arguments = arguments.trim();
        parsedCommand.put("command", command); // No I18N
        parsedCommand.put("options", options); // No I18N
        parsedCommand.put("arguments", arguments); // No I18N
        
        return parsedCommand;
    }

    /**
     * @param command
     * @param options
     * @return replace the translationKey by the original key
     */
    private static Hashtable<String, String> replaceParamName(String command, Hashtable<String, String> options) {
        // Each user option name is translated through getCmdParams. If getCmdParams("u") returned
        // "user", the option u=5 would reach the runtime as user=5.
        CLICommand cliCommand = commandMap.get(command);
        Hashtable<String, String> params = new Hashtable<>();
        Enumeration<?> e = options.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = options.get(key);
            String newKey = cliCommand.getCmdParams(key);
            if (newKey == null) {
                // An unknown option makes the whole command invalid.
            	return null;
            }

            if (newKey != null) {
                params.put(newKey, value);
            }
        }
        return params;
    }

    private static boolean isSystemCommand(String command) {
        if (SYSTEM_COMMAND.contains(command)) {
            return true;
        }
        return false;
    }

    /**
     * The free arguments name the command to describe; the options are not used.
     */
    private static Hashtable<String, Object> executeSystemCommand(String command, Hashtable<String, String> params, String arguments, String role) {
        if (command.equals("usage")) { // No I18N
            return executeUsageCommand(arguments, role);
        } else if (command.equals("man")) {
            return executeManCommand(arguments, role);
        }
        return null;
    }

    /**
     * With no argument, "dev" gets the dev usage map and "admin" the full map. Any other role gets
     * success with no "data" entry. Because arguments is the whole leftover text, "usage a b"
     * looks up "a b".
     */
    private static Hashtable<String, Object> executeUsageCommand(String command, String role) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            if (command == null || command.isEmpty()) {
                if (role.equals("dev")) {
                    cmdOutput.put(DATA, devCommandUsageMap);
                } else if (role.equals("admin")) { // No I18N
                    cmdOutput.put(DATA, commandUsageMap);
                }
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
                return cmdOutput;
            }
            // Only commands that have usage text can be named here; any other name, or a role
            // other than dev or admin, falls through to the invalid-command reply.
            if (commandUsageMap.containsKey(command)) {
                if (role.equals("dev")) {
                    if (devCommandUsageMap.containsKey(command)) {
                        cmdOutput.put(DATA, devCommandUsageMap.get(command));
                    } else {
                        cmdOutput.put(DATA, "You are not allowed to view the Usage of this command : " + command);
                    }
                    cmdOutput.put(COMMAND_STATUS, SUCCESS);
                    return cmdOutput;
                } else if (role.equals("admin")) {
                    cmdOutput.put(DATA, commandUsageMap.get(command));
                    cmdOutput.put(COMMAND_STATUS, SUCCESS);
                    return cmdOutput;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting usage for command = " + command + " role = " + role, e);
        }
        cmdOutput.put(DATA, INVALID_COMMAND);
        cmdOutput.put(COMMAND_STATUS, FAILED);
        return cmdOutput;

    }

    /**
     * Admins get the man text of any loaded command, and devs only of commands on the dev list;
     * success replies carry render "man".
     */
    private static Hashtable<String, Object> executeManCommand(String command, String role) {
        Hashtable<String, Object> cmdOutput = new Hashtable<>();
        try {
            if(command != null){
                if (commandMap.containsKey(command)) {
                    if (role.equals("dev") && devCommandUsageMap.containsKey(command) || role.equals("admin")) {
                        CLICommand cliCommand = commandMap.get(command);
                        cmdOutput.put(DATA, cliCommand.getMan());
                        cmdOutput.put(COMMAND_STATUS, SUCCESS);
                        cmdOutput.put("render", "man");
                        return cmdOutput;
                    }
                }
            }
            // A dev asking about a name that is not on the dev list gets this refusal with success
            // status, even when the name is not a loaded command.
            if (role.equals("dev") && !devCommandUsageMap.containsKey(command)) {
                cmdOutput.put(DATA, "You are not allowed to view the Man Pages of this command : " + command);
                cmdOutput.put(COMMAND_STATUS, SUCCESS);
                return cmdOutput;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "NS--> Error while getting man for command = " + command + " role = " + role, e);
        }
        cmdOutput.put(DATA, INVALID_COMMAND);
        cmdOutput.put(COMMAND_STATUS, FAILED);
        return cmdOutput;
    }

}
