/*
 * Base type for a port-forwarding tunnel between the server and one device, keyed by serial
 * number. It holds the tunnel's record (server IP, mapped and device-side ports for web, sshd and
 * python, state and expiry) and declares what a subclass must supply: loading and saving that
 * record, freeing its mapped ports, and building and handling the tunnel request sent to the
 * device. SSHTunnel copies these fields to and from a stored row.
 */
package com.ys.acs.web.service;

import com.ys.acs.tr069.Message;

public abstract class AbstractTunnel {
	// identification
	protected int id;
	/**
	 * Device serial number; select, portIsWait and setPortUnused take it as the lookup key.
	 */
	protected String sn;
	
	// middle
	protected String localIp;
	
	// web
	protected String deviceIp;
	protected String deviceWebProtocol;
	protected int deviceWebPort;
	/**
	 * Server-side port mapped to the device's web port; SSHTunnel sends it to the device as the
	 * bind port.
	 */
	protected int webMappingPort;
	protected String domain;
	
	// state
	protected String state;
	
	// sshd
	protected String sshdEnable;
	/**
	 * Server-side port for the sshd mapping; SSHTunnel frees it together with the other mapped
	 * ports.
	 */
	protected int sshdMappingPort;
	protected int deviceSshdPort;
	
	// python
	protected String pythonRunning;
	protected int pythonMappingPort;
	protected int devicePythonPort;

	// description
	protected String description;
	
	// expiration
	protected Long gmtCreate;
	/**
	 * Expiry as epoch seconds, since SSHTunnel compares it with System.currentTimeMillis()/1000;
	 * it must be set before the tunnel request is built, because unboxing a null Long throws
	 * NullPointerException.
	 */
	protected Long gmtExpire;
	
	/**
	 * In SSHTunnel this fills the current instance from the stored row for sn and returns it, or
	 * returns null when no row exists.
	 */
	public abstract AbstractTunnel select(String sn);
	public abstract boolean insert();
	public abstract boolean update();
	public abstract boolean delete();
	
	public abstract String typeOut();
	public abstract void clearMappingPort();
	/**
	 * SSHTunnel implements this, and insert, as no-ops.
	 */
	public abstract void buildMappingPort();
	/**
	 * In SSHTunnel this frees the mapped ports and then deletes the stored record.
	 */
	public abstract boolean clearupTunnel();
	public abstract boolean portIsWait(String sn);
	public abstract void setPortUnused(String sn);
	
	/**
	 * The request built here goes to the device, and handle_x_tunnel_msgrsp applies the device's
	 * reply to this object's state.
	 */
	public abstract Message generate_x_tunnel_msg();
	public abstract int handle_x_tunnel_msgrsp(Message m_tr, String deviceKey);

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getDeviceWebProtocol() {
		return deviceWebProtocol;
	}

	public void setDeviceWebProtocol(String deviceWebProtocol) {
		this.deviceWebProtocol = deviceWebProtocol;
	}

	public int getDeviceWebPort() {
		return deviceWebPort;
	}

	public void setDeviceWebPort(int deviceWebPort) {
		this.deviceWebPort = deviceWebPort;
	}

	public int getWebMappingPort() {
		return webMappingPort;
	}

	public void setWebMappingPort(int webMappingPort) {
		this.webMappingPort = webMappingPort;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSshdEnable() {
		return sshdEnable;
	}

	public void setSshdEnable(String sshdEnable) {
		this.sshdEnable = sshdEnable;
	}

	public int getSshdMappingPort() {
		return sshdMappingPort;
	}

	public void setSshdMappingPort(int sshdMappingPort) {
		this.sshdMappingPort = sshdMappingPort;
	}

	public int getDeviceSshdPort() {
		return deviceSshdPort;
	}

	public void setDeviceSshdPort(int deviceSshdPort) {
		this.deviceSshdPort = deviceSshdPort;
	}

	public String getPythonRunning() {
		return pythonRunning;
	}

	public void setPythonRunning(String pythonRunning) {
		this.pythonRunning = pythonRunning;
	}

	public int getPythonMappingPort() {
		return pythonMappingPort;
	}

	public void setPythonMappingPort(int pythonMappingPort) {
		this.pythonMappingPort = pythonMappingPort;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getGmtCreate() {
		return gmtCreate;
	}

	public void setGmtCreate(Long gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public Long getGmtExpire() {
		return gmtExpire;
	}

	public void setGmtExpire(Long gmtExpire) {
		this.gmtExpire = gmtExpire;
	}
}
