package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.WCPConfManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps servlet names to WCPServlet instances. Servlets come from conf/wcpservlet.properties
 * (name=class), from the given XML files, and from addServlet. An XML file lists
 * {@code <servlet name="..." class="..." module="..." submodule="..." drop-expired="true"/>}
 * elements; module, submodule and drop-expired are optional.
 */
public class WCPServletMapper {

    private static final Logger LOGGER = Logger.getLogger(WCPServletMapper.class.getName());

    private static final Hashtable<String, WCPServlet> servletMap = new Hashtable<>();
    private static final Hashtable<String, String> moduleMap = new Hashtable<>();
    private static final Hashtable<String, String> subModuleMap = new Hashtable<>();
    private static final Hashtable<String, Boolean> dropExpiredMap = new Hashtable<>();

    /**
     * Loads the servlets of wcpservlet.properties and of the comma-separated XML files (paths
     * relative to server.home/conf unless absolute). Servlets already added stay. A servlet that
     * cannot be loaded is logged and skipped.
     */
    public static void initialize(String xmlFiles) {
        Properties props = WCPConfManager.getServletProperties();
        for (String name : props.stringPropertyNames()) {
            try {
                addServlet(name, props.getProperty(name).trim());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "WCPERR--> Unable to load servlet. name=" + name + " class=" + props.getProperty(name), e);
            }
        }
        if (xmlFiles == null || xmlFiles.trim().isEmpty()) {
            return;
        }
        for (String xmlFile : xmlFiles.split(",")) {
            if (!xmlFile.trim().isEmpty()) {
                loadXml(xmlFile.trim());
            }
        }
    }

    private static void loadXml(String xmlFile) {
        File file = new File(xmlFile);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("server.home") + File.separator + "conf", xmlFile);
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList servlets = doc.getElementsByTagName("servlet");
            for (int i = 0; i < servlets.getLength(); i++) {
                Element servlet = (Element) servlets.item(i);
                String name = servlet.getAttribute("name");
                try {
                    addServlet(name, servlet.getAttribute("class").trim());
                    if (!servlet.getAttribute("module").isEmpty()) {
                        moduleMap.put(name, servlet.getAttribute("module"));
                    }
                    if (!servlet.getAttribute("submodule").isEmpty()) {
                        subModuleMap.put(name, servlet.getAttribute("submodule"));
                    }
                    dropExpiredMap.put(name, Boolean.parseBoolean(servlet.getAttribute("drop-expired")));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "WCPERR--> Unable to load servlet. name=" + name + " file=" + file, e);
                }
            }
            LOGGER.log(Level.INFO, "[WCPServletMapper] servlets loaded from {0}", file);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "WCPERR--> Unable to read servlet file " + file, e);
        }
    }

    /**
     * Creates the servlet from its class (no-argument constructor) and maps it to the name,
     * replacing any servlet of that name.
     */
    public static void addServlet(String name, String className) throws Exception {
        if (name == null || className == null) {
            throw new Exception("Invalid servlet mapping. name=" + name + " class=" + className);
        }
        Object servlet = Class.forName(className).getDeclaredConstructor().newInstance();
        if (!(servlet instanceof WCPServlet)) {
            throw new Exception("Not a WCPServlet. name=" + name + " class=" + className);
        }
        servletMap.put(name, (WCPServlet) servlet);
        LOGGER.log(Level.INFO, "[WCPServletMapper][Servlet added] name={0} class={1}", new Object[]{name, className});
    }

    public static WCPServlet getServlet(String name) {
        return (name == null) ? null : servletMap.get(name);
    }

    /**
     * Whether requests for this servlet are dropped once past their expiry; false unless the
     * servlet's XML entry says drop-expired="true".
     */
    public static boolean dropExpired(String name) {
        Boolean drop = (name == null) ? null : dropExpiredMap.get(name);
        return drop != null && drop;
    }

    /**
     * The configured module, else the first path part of the name ("scn/sendcbtoals" gives "scn").
     */
    public static String getModule(String name) {
        if (name == null) {
            return null;
        }
        String module = moduleMap.get(name);
        if (module != null) {
            return module;
        }
        String path = stripSlash(name);
        int index = path.indexOf('/');
        return (index < 0) ? path : path.substring(0, index);
    }

    /**
     * The configured submodule, else the rest of the name after the module ("scn/sendcbtoals"
     * gives "sendcbtoals"), or the whole name when it has one part.
     */
    public static String getSubModule(String name) {
        if (name == null) {
            return null;
        }
        String subModule = subModuleMap.get(name);
        if (subModule != null) {
            return subModule;
        }
        String path = stripSlash(name);
        int index = path.indexOf('/');
        return (index < 0) ? path : path.substring(index + 1);
    }

    private static String stripSlash(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
