/*
 * Holds one admin command result, built either from given values or by parsing the admin's
 * response table; the parsed form turns every replace-map key and value into text and reads the
 * status from text.
 */
package com.adventnet.wms.servercommon.grid;

import java.util.Hashtable;
import java.util.Map;

/**
 * Result of a command run through the admin server (/executecommand.do). The admin answers
 * {"command", "replace-map": {key: value}, "status", "msg"}.
 * Status: SUCCESS 0; FAILED 1 (the call or the command failed); NO_RESPONSE 2.
 */
public class CommandExecutionInfo
{
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int NO_RESPONSE = 2;

    private final String command;
    private final Hashtable<String, String> replaceMap;
    private final int status;
    private final String message;

    public CommandExecutionInfo(String command, Hashtable<String, String> replaceMap, int status, String message)
    {
        this.command = command;
        this.replaceMap = replaceMap;
        this.status = status;
        this.message = message;
    }

    public CommandExecutionInfo(Hashtable adminResponse)
    {
        this.command = (String) adminResponse.get("command");
        this.replaceMap = new Hashtable<String, String>();
        Object replace = adminResponse.get("replace-map");
        // A missing or non-map replace-map leaves the map empty rather than null.
        if(replace instanceof Map)
        {
            for(Object key : ((Map) replace).keySet())
            {
                replaceMap.put(String.valueOf(key), String.valueOf(((Map) replace).get(key)));
            }
        }
        Object statusValue = adminResponse.get("status");
        int parsedStatus;
        String msg = (String) adminResponse.get("msg");
        try
        {
            // Surrounding spaces are trimmed, so " 2 " gives NO_RESPONSE; any integer is kept,
            // even one outside the three codes.
            parsedStatus = Integer.parseInt(String.valueOf(statusValue).trim());
        }
        catch(NumberFormatException e)
        {
            // A missing status reads as "null", so it lands here: status FAILED and message
            // "Invalid status from admin: null", with the admin's msg appended when one was sent.
            parsedStatus = FAILED;
            msg = "Invalid status from admin: " + statusValue + (msg != null ? " msg: " + msg : "");
        }
        this.status = parsedStatus;
        this.message = msg;
    }

    @Override
    public String toString()
    {
        return "CommandExecutionInfo[command=" + command + " replaceMap=" + replaceMap + " status=" + status + " msg=" + message + "]";
    }
}
