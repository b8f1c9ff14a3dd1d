package com.adventnet.wms.servercommon.grid;

import java.util.Map;

/**
 * Result of verifying a data-type IDC access key: the data the key was issued for and a status.
 * Status: VALID 0, INVALID 1, EXPIRED 2, INTERNAL_ERROR 3.
 *
 * The admin answers {"status", "data", "err-msg"} with the status in the codes of the other IDC
 * checks (DCConstants: 200 valid, 201 expired, 202 invalid, anything else an error).
 */
public class VerifyIDCAccessKeyInfo
{
    public static final int VALID = 0;
    public static final int INVALID = 1;
    public static final int EXPIRED = 2;
    public static final int INTERNAL_ERROR = 3;

    private final String data;
    private final int status;
    private final String message;

    public VerifyIDCAccessKeyInfo(String data, int status, String message)
    {
        this.data = data;
        this.status = status;
        this.message = message;
    }

    public VerifyIDCAccessKeyInfo(Map<String, Object> adminResponse)
    {
        Object value = adminResponse.get("data");
        this.data = value == null ? "" : String.valueOf(value);
        this.message = adminResponse.get("err-msg") == null ? null : String.valueOf(adminResponse.get("err-msg"));
        String code = String.valueOf(adminResponse.get("status")).trim();
        if("200".equals(code))
        {
            this.status = VALID;
        }
        else if("201".equals(code))
        {
            this.status = EXPIRED;
        }
        else if("202".equals(code))
        {
            this.status = INVALID;
        }
        else
        {
            this.status = INTERNAL_ERROR;
        }
    }

    public String getData()
    {
        return data;
    }

    public int getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "VerifyIDCAccessKeyInfo[status=" + status + " data=" + data + " msg=" + message + "]";
    }
}
