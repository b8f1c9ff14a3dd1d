/*
 * Reads build-info property files for three components from server.home/blog. generateBlogInfo
 * stores the results in two forms: a serialized summary, and build labels kept per file name for
 * getBlog and getInfo. Until generateBlogInfo runs, getComponentsBlogInfo returns null and every
 * label is "not_found". In the summary each component maps to a two-element list: the build label
 * and timestamp, or an error text and -1.
 */
package com.adventnet.wms.servercommon.blog;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentsBlogRuntime extends WmsRuntime {

    private static final Logger LOGGER = Logger.getLogger(ComponentsBlogRuntime.class.getName());
    /**
     * Each index constant selects the file at the same position in BLOG_LIST, so the two must stay
     * in the same order.
     */
    public static final int SERVERCOMMON = 0;
    public static final int COMMON = 1;
    public static final int AWSFRAMEWORK = 2;
    private static final List<String> BLOG_LIST = Arrays.asList("zohowms_servercommon.txt", "zohowms_common.txt", "awsframework.txt");
    private static String componentBlogInfo;
    /**
     * Holds a BuildLabel only for files that loaded and parsed; entries are never removed, so a
     * later failed run keeps an earlier label.
     */
    private final static Hashtable<String, String> COMPONENT_BLOG_MAP = new Hashtable<>();

    public ComponentsBlogRuntime() {
    }

    public static void generateBlogInfo() {
        Hashtable<String, ArrayList<Object>> blogMap = new Hashtable<>();
        try {
            File blogDir = new File(ServerUtil.serverHome + File.separator + "blog");
            for (String blogName : BLOG_LIST) {
                ArrayList<Object> list = new ArrayList<>();
                // The directory check runs for each file, so a missing directory gives every
                // component "blogDir not found" and -1.
                if (blogDir.exists() && blogDir.isDirectory()) {
                    String fileName = blogDir.getPath() + File.separator + blogName;
                    try {
                        Properties props = new Properties();
                        try (FileInputStream in = new FileInputStream(fileName)) {
                            props.load(in);
                        }
                        // A missing BuildLabel becomes the text "null"; a missing or non-numeric
                        // build-timestamp makes parseLong throw, so the label is not stored and
                        // the entry becomes "Exception caught".
                        String buildLabel = String.valueOf(props.get("BuildLabel"));
                        long buildTimestamp = Long.parseLong(String.valueOf(props.get("build-timestamp")));
                        list.add(buildLabel);
                        list.add(buildTimestamp);
                        COMPONENT_BLOG_MAP.put(blogName, buildLabel);
                    } catch (FileNotFoundException ex) {
                        list.add("blogFile not found");
                        // This -1 is boxed as an Integer, while a successful read stores a Long
                        // timestamp.
                        list.add(-1);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "PS --> [COMPONENTS_BLOG][Exception Caught]", ex);
                        list.add("Exception caught");
                        list.add(-1);
                    }
                    blogMap.put(blogName, list);
                } else {
                    list.add("blogDir not found");
                    list.add(-1);
                    blogMap.put(blogName, list);
                }
            }
        } catch (Exception e) {
            // A failure outside the per-file handling marks every component as failed, replacing
            // entries already added.
            LOGGER.log(Level.SEVERE, "PS --> [COMPONENTS_BLOG][Exception Caught]", e);
            for (String blogName : BLOG_LIST) {
                ArrayList<Object> list = new ArrayList<>();
                list.add("Exception caught");
                list.add(-1);
                blogMap.put(blogName, list);
            }
        }
        Hashtable<String, Object> blogInfoMap = new Hashtable<>();
        // The summary is serialized twice: the per-file map becomes a string, which is then
        // wrapped under "__components_blog" and serialized again.
        blogInfoMap.put("__components_blog", HttpDataWraper.getString(blogMap));
        componentBlogInfo = HttpDataWraper.getString(blogInfoMap);
        LOGGER.info("PS --> [COMPONENTS_BLOG : " + componentBlogInfo + "]");
    }

    public static String getComponentsBlogInfo() {
        return componentBlogInfo;
    }

    /**
     * Ignores prams and returns the three labels under fixed display names.
     */
    @Override
    public Hashtable getInfo(Hashtable prams) {
        Hashtable<String, Object> resultMap = new Hashtable<>();

        resultMap.put("ServerCommon", getBlog(SERVERCOMMON));
        resultMap.put("Common", getBlog(COMMON));
        resultMap.put("AWSFramework", getBlog(AWSFRAMEWORK));

        return resultMap;
    }

    /**
     * Any index other than the three constants gives "not_found".
     */
    public static String getBlog(int componentIndex) {

        switch (componentIndex) {
            case SERVERCOMMON:
                return COMPONENT_BLOG_MAP.getOrDefault(BLOG_LIST.get(0),"not_found");
            case COMMON:
                return COMPONENT_BLOG_MAP.getOrDefault(BLOG_LIST.get(1),"not_found");
            case AWSFRAMEWORK:
                return COMPONENT_BLOG_MAP.getOrDefault(BLOG_LIST.get(2),"not_found");
            default:
                return "not_found";
        }
    }
}
