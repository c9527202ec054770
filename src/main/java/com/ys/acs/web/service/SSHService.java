/*
 * Static helpers over the SSH tunnel table, each creating its own SSHTunnelImpl, plus a helper
 * that kills whatever holds a mapped TCP port.
 */
package com.ys.acs.web.service;

import com.ys.acs.dao.ISSHTunnelDao;
import com.ys.acs.dao.domain.SSHTunnelInfo;
import com.ys.acs.dao.impl.SSHTunnelImpl;
import com.ys.util.ExecuteShellCommand;

import java.io.IOException;
import java.util.List;

public class SSHService {
	public static SSHTunnelInfo getSSHTunnelInfo(String deviceKey) {
		ISSHTunnelDao sshDao = new SSHTunnelImpl();
		
		return sshDao.getSSHTunnelInfo(deviceKey);
	}
	
	/**
	 * Null input returns false without touching the table; update and updateState behave the same
	 * way.
	 */
	public static boolean cleanup(SSHTunnelInfo sshTunnelInfo) {
		if(sshTunnelInfo == null) {
			return false;
		}
		
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		return sshTunnelDao.delete(sshTunnelInfo);
	}
	
	public static boolean update(SSHTunnelInfo sshTunnelInfo) {
		if(sshTunnelInfo == null) {
			return false;
		}
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		
		return sshTunnelDao.update(sshTunnelInfo);
	}
	
	public static boolean updateState(SSHTunnelInfo sshTunnelInfo) {
		if(sshTunnelInfo == null) {
			return false;
		}
		
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		return sshTunnelDao.updateState(sshTunnelInfo);
	}
	
	public static SSHTunnelInfo getUnusedPort() {
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		return sshTunnelDao.getUnusedPort();
	}
	
	public static List<SSHTunnelInfo> getExpireTunnels() {
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		
		return sshTunnelDao.getExpireTunnels();
	}
	
	public static void clearSSHPort(int port) throws IOException {
		// Ports outside 10000 to 65535 are ignored without notice; for example, 8080 does nothing,
		// while 20001 runs "fuser -k 20001/tcp" and kills the processes bound to that TCP port.
		if(!(10000 <= port && port <= 65535)) {
			return;
		}
		
		ExecuteShellCommand.execute(new String[] {"fuser", "-k", port + "/tcp"});
	}
	
	/**
	 * Takes the serial number and passes it to the DAO; SSHTunnel.portIsWait and setPortUnused
	 * call these two methods.
	 */
	public static boolean portIsWait(String sn) {
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		return sshTunnelDao.portIsWait(sn);
	}
	
	public static void setPortUnused(String sn) {
		ISSHTunnelDao sshTunnelDao = new SSHTunnelImpl();
		sshTunnelDao.setPortUnused(sn);
	}

}
