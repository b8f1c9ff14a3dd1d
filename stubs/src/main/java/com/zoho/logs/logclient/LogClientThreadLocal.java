/*
 * Stand-in for the outside log client library (Zoho Logs client): its per-thread custom log
 * fields. Only the members this program calls, plus the read the log appender of that library
 * would do.
 */
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom fields added to every log record written on the current thread, grouped by log type.
 */
public class LogClientThreadLocal
{
    private static final ThreadLocal<Map<String, Map<String, String>>> FIELDS = ThreadLocal.withInitial(HashMap::new);

    public static void addCustomField(String logType, String key, String value)
    {
        FIELDS.get().computeIfAbsent(logType, t -> new HashMap<String, String>()).put(key, value);
    }

    public static void removeCustomField(String logType, String key)
    {
        Map<String, Map<String, String>> all = FIELDS.get();
        Map<String, String> fields = all.get(logType);
        if(fields != null)
        {
            fields.remove(key);
            if(fields.isEmpty())
            {
                all.remove(logType);
            }
        }
    }

    /**
     * A copy of the current thread's fields of the log type (empty when none).
     */
    public static Map<String, String> getCustomFields(String logType)
    {
        Map<String, String> fields = FIELDS.get().get(logType);
        return fields == null ? new HashMap<String, String>() : new HashMap<String, String>(fields);
    }
}
