/*
 * Callbacks the engine uses for each event: handle decides whether it is sent, and the others
 * report its outcome by response code.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

public interface NotificationEngineTask{

	public boolean handle(WMSServiceCBEvent event);
	public void handleSuccess(WMSServiceCBEvent event);
	public void handleFailure(WMSServiceCBEvent event);
	public void handleTimeOut(WMSServiceCBEvent event);
	public void handleonEventExpired(WMSServiceCBEvent event);

}
