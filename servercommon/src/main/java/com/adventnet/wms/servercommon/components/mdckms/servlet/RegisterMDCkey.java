package com.adventnet.wms.servercommon.components.mdckms.servlet;

import com.adventnet.wms.servercommon.components.mdckms.MultiDCKeyMgmtHandler;
import com.adventnet.wms.servercommon.components.mdckms.OwnershipObject;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DR DC's side of MultiDCKeyMgmtHandler.register (WCP servlet /registermdckey): the request
 * data is the key; the response data is the ownership this DC holds for it, in
 * OwnershipObject's text form, or none when this DC holds none, so that the asking DC becomes
 * the owner.
 */
public class RegisterMDCkey implements WCPServlet {

    private static final Logger LOGGER = Logger.getLogger(RegisterMDCkey.class.getName());

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        String key = req.getData();
        try {
            OwnershipObject ownershipObject = MultiDCKeyMgmtHandler.localLookup(key);
            if (ownershipObject != null) {
                res.setResponseData(ownershipObject.toString());
            }
            LOGGER.log(Level.FINE, "MDCKMS--> register from DR key={0} owner={1}", new Object[]{key, ownershipObject == null ? null : ownershipObject.getOwnerDC()});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MDCKMS--> Error while looking up key " + key, e);
            res.setResponseCode(500);
        }
        res.sendResponse();
    }
}
