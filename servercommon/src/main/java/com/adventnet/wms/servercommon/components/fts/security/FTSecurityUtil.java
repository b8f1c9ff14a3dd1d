/*
 * Builds and checks the tokens that let one data center (DC) stream files to another for a given
 * stream id. Both kinds of token carry the text issuerDc-destDc-streamId. getAccessToken hands
 * that text to DC to make a signed inter-DC key that lasts one minute. getInternalAccessToken
 * encrypts it with AES under fixed key names scoped to the destination DC. Each verify method
 * rebuilds the expected text on its side and compares it with what the token yields. Failure paths
 * return false or null and record the reason through FTStats.addSecurityFailure instead of
 * throwing.
 */
package com.adventnet.wms.servercommon.components.fts.security;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.fts.FTStats;
import com.adventnet.wms.servercommon.components.security.CryptoAlgorithm;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.VerifyIDCAccessKeyInfo;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSecurityUtil
{

    private static final Logger LOGGER = Logger.getLogger(FTSecurityUtil.class.getName());

    /**
     * Runs on the sending DC and puts its own id first and the receiver second. For DC ids A and B
     * and stream s1 the data is "A-B-s1", which is exactly what verifyAccessToken on B rebuilds
     * from sourceDc A and its own id.
     */
    public static String getAccessToken(String streamId, final String destDc)
    {
        LOGGER.info("FTS SECURITY--> getAccessToken. streamId=" + streamId + " destDc=" + destDc);
        final StringBuilder data = new StringBuilder();
        data.append(DC.getDCId());
        data.append("-");
        data.append(destDc);
        data.append("-");
        data.append(streamId);

        // The key is issued for destDc with a lifetime of one minute, so the receiver has to
        // verify it within that window.
        return DC.getIDCAccessKeyWithData(data.toString(), destDc, 1L, TimeUnit.MINUTES);
    }

    /**
     * Returns true only when the token is non-empty, its carried data equals
     * sourceDc-thisDc-streamId exactly, and DC reports status 0. Every other outcome, including
     * any exception, records a security failure and returns false.
     */
    public static boolean verifyAccessToken(final String accessToken, final String streamId, String sourceDc)
    {

        if (CommonUtil.isEmpty(accessToken)) {
            LOGGER.log(Level.INFO, "FTS Security Error--> verifyAccessToken. accessToken is null. accessKey={0} streamId={1} destDC={2}", accessToken);
            FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", "accessToken is NULL");
            return false;
        }

        try {
            int accessTokenStatus = -1;

            // Expected token data: sourceDc-currentDc-streamId
            final StringBuilder data = new StringBuilder();
            data.append(sourceDc);
            data.append("-");
            data.append(DC.getDCId());
            data.append("-");
            data.append(streamId);

            LOGGER.info("FTS SECURITY--> verifyIDBAccessToken. key=" + data + " sourceDc=" + sourceDc);
            // The data check runs before the status check. A token that carries the wrong DC pair
            // or stream is therefore rejected as a mismatch even when its status is 0.
            final VerifyIDCAccessKeyInfo info = DC.verifyIDCAccessKeyAndGetData(accessToken, sourceDc);
            final String accesskey = info.getData();
            if (CommonUtil.isEmpty(accesskey)) {
                LOGGER.info("FTS SECURITY--> Inter Dc verifyAccessToken failed. accesskey is null. info=" + info + " streamId=" + streamId + " data=" + data);
                FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", "accesskey data mismatch");
                return false;
            }

            if (!accesskey.equals(data.toString())) {
                LOGGER.info("FTS SECURITY--> Inter Dc verifyAccessToken failed. accesskey mismatch. accesskey=" + accesskey + " akey=" + data);
                FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", "accesskey data mismatch");
                return false;
            }

            accessTokenStatus = info.getStatus();
            // Status 0 is success, and 1 and 2 are logged as an invalid and an expired token. Any
            // other value is treated as an internal error: it breaks out of the switch and reaches
            // the final return false.
            switch (accessTokenStatus) {
                case 0:
                    {
                        LOGGER.log(Level.INFO, "FTS SECURITY--> InterDc verifyAccessToken success. streamid={0} sourceDc={1}", new Object[]{streamId, sourceDc});
                        return true;
                    }
                case 1:
                    {
                        LOGGER.log(Level.WARNING, "FTS SECURITY--> InterDc verifyAccessToken Invalid accessTokenStatus. streamid={0} sourceDc={1}", new Object[]{streamId, sourceDc});
                        FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", "Invalid AccessToken");
                        return false;
                    }
                case 2:
                    {
                        LOGGER.log(Level.WARNING, "FTS SECURITY--> InterDc verifyAccessToken EXPIRED. streamid={0} sourceDc={1}", new Object[]{streamId, sourceDc});
                        FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", "AccessToken Expired");
                        return false;
                    }
                default:
                    LOGGER.log(Level.WARNING, "FTS SECURITY--> InterDc verifyAccessToken failed. Internal Server Error. streamid={0} sourceDc={1}", new Object[]{streamId, sourceDc});
                    FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", "Invalid AccessToken-Internal Server Error");
                    break;
            }
        } catch (Exception e) {
            // An exception from the DC lookup or from reading the info object ends in false, with
            // the exception message recorded as the reason.
            LOGGER.log(Level.SEVERE, "Exception in Intra DC verifyAccessToken. streamId=" + streamId + " sourceDc=" + sourceDc, e);
            FTStats.addSecurityFailure(streamId, sourceDc, "verifyAccessToken", e.getMessage());
        }
        return false;
    }

    /**
     * AES-encrypts thisDc-destDc-streamId under the fixed key names and destDc. When encryption
     * throws, this returns null, so callers must handle a null token.
     */
    public static String getInternalAccessToken(String streamId, final String destDc)
    {

        String accessKey = null;
        try {
            final StringBuilder data = new StringBuilder();
            data.append(DC.getDCId());
            data.append("-");
            data.append(destDc);
            data.append("-");
            data.append(streamId);

            accessKey = WMSSecurityUtil.encrypt(CryptoAlgorithm.ALGORITHM.AES, "server2server", "fts", destDc, data.toString());
            LOGGER.info("FTS SECURITY--> getInternalAccessToken. data=" + data.toString() + " destDc=" + destDc);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getInternalAccessToken. streamId=" + streamId + " destDc=" + destDc, e);
            FTStats.addSecurityFailure(streamId, destDc, "getInternalAccessToken", e.getMessage());
        }

        return accessKey;
    }

    /**
     * Unlike verifyAccessToken, the expected text puts the current DC's id first, in the same
     * order getInternalAccessToken uses. It matches only when both sides get the same DC.getDCId()
     * and pass the same destDc and streamId.
     */
    public static boolean verifyInternalAccessToken(final String accessKey, final String streamId, final String destDc)
    {

        if (CommonUtil.isEmpty(accessKey)) {
            LOGGER.log(Level.INFO, "FTS Security Error--> verifyInternalAccessToken. accessToken is null. accessKey={0} streamId={1} destDC={2}", accessKey);
            FTStats.addSecurityFailure(streamId, destDc, "verifyInternalAccessToken", "accessToken is NULL");
            return false;
        }

        try {
            final StringBuilder data = new StringBuilder();
            data.append(DC.getDCId());
            data.append("-");
            data.append(destDc);
            data.append("-");
            data.append(streamId);

            // Uses the same algorithm and key names as getInternalAccessToken. A token that fails
            // to decrypt throws into the catch below and yields false.
            final String securityKey = WMSSecurityUtil.decrypt(CryptoAlgorithm.ALGORITHM.AES, "server2server", "fts", destDc, accessKey);

            if (!securityKey.equals(data.toString())) {
                LOGGER.log(Level.WARNING, "FTS SECURITY--> verifyInternalAccessToken. accessKey mismatch. securityKey={0} data={1}", new Object[]{securityKey, data.toString()});
                FTStats.addSecurityFailure(streamId, destDc, "verifyInternalAccessToken", "accesskey data mismatch");
                return false;
            }

            LOGGER.info("FTS SECURITY--> verifyInternalAccessToken. key=" + data + " destDc=" + destDc);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in verifyInternalAccessToken. streamId=" + streamId + " destDc=" + destDc, e);
            FTStats.addSecurityFailure(streamId, destDc, "verifyInternalAccessToken", e.getMessage());
        }
        return false;
    }

}
