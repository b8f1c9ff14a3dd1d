package com.adventnet.wms.common.pex.io;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads a JSON response one record at a time instead of as a whole, so large answers (such as a
 * restored write-ahead log) need not fit in memory.
 *
 * The stream is either one JSON array, whose elements are the records, or a series of JSON values
 * separated by white space or commas. readObject returns the next record decoded with
 * HttpDataWraper.getObject (objects as Hashtable, arrays as ArrayList, scalars as String), and
 * null at the end.
 */
public class ProgressiveJSONInputStream extends FilterInputStream
{
    private boolean started = false;
    private boolean inArray = false;
    private boolean finished = false;
    private int pushedBack = -1;

    public ProgressiveJSONInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * The next record, or null when the stream (or its enclosing array) has ended.
     * @throws IOException when reading fails or the stream ends inside a record
     */
    public Object readObject() throws IOException
    {
        if(finished)
        {
            return null;
        }
        int c = nextToken();
        if(!started)
        {
            started = true;
            if(c == '[')
            {
                inArray = true;
                c = nextToken();
            }
        }
        if(c == -1 || (inArray && c == ']'))
        {
            finished = true;
            return null;
        }
        String value = readValue(c);
        if(c == '{' || c == '[')
        {
            return HttpDataWraper.getObject(value);
        }
        // A scalar is read as the only element of an array, so a quoted string loses its quotes.
        Object decoded = HttpDataWraper.getObject("[" + value + "]");
        if(decoded instanceof List && ((List<?>) decoded).size() == 1)
        {
            return ((List<?>) decoded).get(0);
        }
        return value;
    }

    /**
     * The next byte that is neither white space nor a separating comma, or -1 at the end.
     */
    private int nextToken() throws IOException
    {
        int c;
        do
        {
            c = readByte();
        }
        while(c == ',' || (c != -1 && Character.isWhitespace(c)));
        return c;
    }

    private int readByte() throws IOException
    {
        if(pushedBack != -1)
        {
            int c = pushedBack;
            pushedBack = -1;
            return c;
        }
        return in.read();
    }

    /**
     * Reads one JSON value starting with the byte first. Objects and arrays end at their closing
     * bracket (brackets inside strings are skipped); strings at their closing quote; other values
     * at the next separator.
     */
    private String readValue(int first) throws IOException
    {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        if(first == '{' || first == '[')
        {
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            int c = first;
            while(true)
            {
                if(c == -1)
                {
                    throw new IOException("Stream ended inside a record");
                }
                value.write(c);
                if(inString)
                {
                    if(escaped)
                    {
                        escaped = false;
                    }
                    else if(c == '\\')
                    {
                        escaped = true;
                    }
                    else if(c == '"')
                    {
                        inString = false;
                    }
                }
                else if(c == '"')
                {
                    inString = true;
                }
                else if(c == '{' || c == '[')
                {
                    depth++;
                }
                else if(c == '}' || c == ']')
                {
                    depth--;
                    if(depth == 0)
                    {
                        break;
                    }
                }
                c = readByte();
            }
        }
        else if(first == '"')
        {
            value.write(first);
            boolean escaped = false;
            while(true)
            {
                int c = readByte();
                if(c == -1)
                {
                    throw new IOException("Stream ended inside a record");
                }
                value.write(c);
                if(escaped)
                {
                    escaped = false;
                }
                else if(c == '\\')
                {
                    escaped = true;
                }
                else if(c == '"')
                {
                    break;
                }
            }
        }
        else
        {
            int c = first;
            while(c != -1 && c != ',' && c != ']' && !Character.isWhitespace(c))
            {
                value.write(c);
                c = readByte();
            }
            // A closing bracket ends the enclosing array, so it is read again by the next call.
            if(c == ']')
            {
                pushedBack = c;
            }
        }
        return new String(value.toByteArray(), StandardCharsets.UTF_8);
    }
}
