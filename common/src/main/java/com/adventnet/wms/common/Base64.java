package com.adventnet.wms.common;

/**
 * Standard Base64 text form (RFC 4648, with padding) of binary values, as used in HTTP headers
 * such as Sec-WebSocket-Key.
 */
public class Base64
{
    public static String encodeByte(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
