/*
 * Asks a device to contact the server by sending a connection request to the URL stored for it,
 * using the application-wide connection-request credentials.
 */
package com.ys.acs.web.service;

import com.ys.acs.Application;
import com.ys.acs.dao.domain.DeviceInfo;
import com.ys.acs.exception.ReconnectException;
import com.ys.cpe.DummyCpeConnector;

import java.io.IOException;

public class CpeReconnectService {
    public static final int TRIGGER_NONE = 0;
    public static final int TRIGGER_TUNNEL_ESTABLISH = 1;
    public static final int TRIGGER_TUNNEL_CLOSING = 2;
    
	public static boolean connect(DeviceInfo host) throws ReconnectException {
		if(host == null)
			return false;
		
		String conReqUrl  = host.getUrl(); // Connection Request URL
		String conReqUser = Application.getInstance().getConReqUser();
		String conReqPass = Application.getInstance().getConReqPwd();
		
		DummyCpeConnector connector;
		try {
			connector = new DummyCpeConnector(conReqUrl, conReqUser, conReqPass);
			int status = connector.requestConnection();
			// Only HTTP status 200 counts as success and any other status returns false, while an
			// IOException is rethrown as a ReconnectException.
			return status == 200;
		} catch (IOException e) {
			throw new ReconnectException("trigger cpe reconnecting failed.");
		}
		
	}
}
