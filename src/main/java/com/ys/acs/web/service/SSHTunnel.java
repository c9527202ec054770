/*
 * SSH implementation of AbstractTunnel that keeps its fields in step with a stored SSHTunnelInfo
 * row through SSHService. select loads a row into this object, update and delete write it back or
 * remove it, and clearupTunnel also frees the mapped ports. The tunnel request carries the
 * remaining lifetime, and the device's reply sets state and description and, on success, fresh
 * create and expiry times that keep the same end time.
 */
package com.ys.acs.web.service;

import com.ys.acs.Application;
import com.ys.acs.dao.domain.SSHTunnelInfo;
import com.ys.acs.tr069.Message;
import com.ys.acs.tr069.rpc.Fault;
import com.ys.acs.tr069.rpc.X_Yeastar_Tunnel;
import com.ys.acs.tr069.rpc.X_Yeastar_TunnelResponse;
import com.ys.acs.tr069.struct.TunnelStruct;

import java.io.IOException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHTunnel extends AbstractTunnel {
	private final static Logger log = LoggerFactory.getLogger(SSHTunnel.class);
	
	/**
	 * Copies only the fields the row holds; deviceIp, the device web protocol and the device-side
	 * ports have no place in the row and are left out.
	 */
	private SSHTunnelInfo abs2DBInfo() {
		SSHTunnelInfo tunnelInfo = new SSHTunnelInfo();
		tunnelInfo.setId(getId());
		tunnelInfo.setSn(getSn());
		tunnelInfo.setIp(getLocalIp());
		tunnelInfo.setPort(getWebMappingPort());
		tunnelInfo.setDomain(getDomain());
		tunnelInfo.setState(getState());
		tunnelInfo.setSshEnable(getSshdEnable());
		tunnelInfo.setSshPort(getSshdMappingPort());
		tunnelInfo.setPythonRunning(getPythonRunning());
		tunnelInfo.setPythonPort(getPythonMappingPort());
		tunnelInfo.setDescription(getDescription());
		tunnelInfo.setGmtCreate(getGmtCreate());
		tunnelInfo.setGmtExpire(getGmtExpire());
		
		return tunnelInfo;
	}
	
	private void DBInfo2abs(SSHTunnelInfo info) {
		setId(info.getId());
		setSn(info.getSn());
		setLocalIp(info.getIp());
		// The row's single port column maps to webMappingPort.
		setWebMappingPort(info.getPort());
		setDomain(info.getDomain());
		setState(info.getState());
		setSshdEnable(info.getSshEnable());
		setSshdMappingPort(info.getSshPort());
		setPythonRunning(info.getPythonRunning());
		setPythonMappingPort(info.getPythonPort());
		setDescription(info.getDescription());
		setGmtCreate(info.getGmtCreate());
		setGmtExpire(info.getGmtExpire());
	}
	
	@Override
	public AbstractTunnel select(String sn) {
		SSHTunnelInfo info = SSHService.getSSHTunnelInfo(sn);
		
		if(info != null) {
			DBInfo2abs(info);
			// Returns this same instance, now overwritten, rather than a new object.
			return this;
		} else {
			return null;
		}
	}

	@Override
	public boolean insert() {
		// do nothing
		return true;
	}
	
	@Override
	public boolean update() {
		SSHTunnelInfo info = abs2DBInfo();
		return SSHService.update(info);
	}
	
	@Override
	public boolean delete() {
		SSHTunnelInfo info = abs2DBInfo();
		return SSHService.cleanup(info);
	}

	@Override
	public String typeOut() {
		return "[SSH]";
	}
	
	@Override
	public void clearMappingPort() {
		/**
		 *  do fuser -k timeout_port/tcp
		 */
		try {
			// Each mapped port is freed only when positive, and SSHService skips any port below
			// 10000; one IOException stops the remaining ports from being cleared.
			if(getWebMappingPort() > 0) {
				SSHService.clearSSHPort(getWebMappingPort());
			}
			
			if(getSshdMappingPort() > 0) {
				SSHService.clearSSHPort(getSshdMappingPort());
			}
			
			if(getPythonMappingPort() > 0) {
				SSHService.clearSSHPort(getPythonMappingPort());
			}
		} catch(IOException e) {
			log.error("fuser clear ssh tunnel:", e);
		}
	}
	
	@Override
	public void buildMappingPort() {
		// do nothing
	}
	
	@Override
	public boolean clearupTunnel() {
		// The row snapshot is taken before the ports are killed, and then the row is deleted, so
		// the result reflects only the delete.
		SSHTunnelInfo info = abs2DBInfo();
		clearMappingPort();
		return SSHService.cleanup(info);
	}
	
	@Override
	public boolean portIsWait(String sn) {
		return SSHService.portIsWait(sn);
	}
	
	@Override
	public void setPortUnused(String sn) {
		SSHService.setPortUnused(sn);
	}
	
	/**
	 * Builds the X_Yeastar_Tunnel request that asks the device to open
	 * an SSH tunnel for the remaining lifetime of this tunnel.
	 */
	@Override
	public Message generate_x_tunnel_msg() {
		X_Yeastar_Tunnel x_tunnel = new X_Yeastar_Tunnel();
		TunnelStruct tunnelStruct = new TunnelStruct();
		Application app = Application.getInstance();

		// Lifetime left in seconds: with gmtExpire 1600 and a current time of 1000, the device is
		// asked to keep the tunnel open for 600 seconds.
		long remainingTime = getGmtExpire() - (System.currentTimeMillis()/1000);
		tunnelStruct.setUser(app.getSshUser());
		tunnelStruct.setPassword(app.getSshPwd());
		tunnelStruct.setRemoteIP(getLocalIp());
		tunnelStruct.setRemotePort(app.getSshPort());
		tunnelStruct.setBindPort(getWebMappingPort());
		tunnelStruct.setDuration(remainingTime);

		x_tunnel.setTunnel(tunnelStruct);
		return x_tunnel;
	}
	
	/**
	 * Applies the device's answer to the X_Yeastar_Tunnel request.
	 * @return 0 on success, 1 on a fault, -2 on an unexpected message,
	 *         otherwise the status reported by the device.
	 */
	@Override
	public int handle_x_tunnel_msgrsp(Message m_tr, String deviceKey) {
		int status;
		// This is captured before the reply is examined, so a successful reply keeps the same
		// expiry instant.
		long remainingTime = getGmtExpire() - (System.currentTimeMillis() / 1000);
		
		if(m_tr instanceof X_Yeastar_TunnelResponse) {
			X_Yeastar_TunnelResponse x_yeastar_tunnelResponse = (X_Yeastar_TunnelResponse) m_tr;
			
			status = x_yeastar_tunnelResponse.getStatus();
			// Assigned to the field directly; for an unexpected message type the field keeps its
			// earlier value, which the failure branch then sets again.
			description = x_yeastar_tunnelResponse.getDescription();
		} else if(m_tr instanceof Fault) {
			status = 1;
			Fault f = (Fault)m_tr;
			description = f.getFaultString();
			
		    log.error("{} X_Yeastar_Tunnel response fault, code: {} {}, detail: {}", deviceKey, f.getFaultCode(), f.getFaultString(), f.getDetailFault());
		} else {
			status = -2;
			log.error("{} x_yeastar_tunnel response is not expect.", deviceKey);
		}

		if(status ==0) {
			// Example: a remainingTime of 600 computed at second 1000 and handled within that same
			// second gives gmtCreate 1000 and gmtExpire 1600.
			long currentTimestamp = Calendar.getInstance().getTimeInMillis()/1000;
			setGmtCreate(currentTimestamp);
			setGmtExpire(currentTimestamp + remainingTime);
			setState("connected");
			setDescription(null);
		} else {
			// Any non-zero status, including 1 for a fault and -2 for an unexpected message, marks
			// the tunnel failed and clears its domain.
			setState("failed");
			setDomain(null);
			setDescription(description);
			
			log.error("{} punch SSH tunnel failed, state: {} {}", deviceKey, status, description);
		}
		
		return status;
	}
}
