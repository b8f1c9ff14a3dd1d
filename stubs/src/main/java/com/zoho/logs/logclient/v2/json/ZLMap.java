/*
 * Stand-in for the outside log client library (Zoho Logs client, v2 JSON API): the ordered
 * field map of one structured log record. This program only passes it on and prints it.
 */
package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

/**
 * Field name to value of a structured log record, in insertion order.
 */
public class ZLMap extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
