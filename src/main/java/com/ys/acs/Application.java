/*
 * Holds process-wide configuration in one lazily created shared instance, which either static init
 * overload fills in. The Properties overload sets the STUN port, the SSH endpoint and credentials,
 * and the connection-request credentials. The Map overload sets the SSH endpoint and credentials
 * and the tunnel HTTP server, and fixes the tunnel type to SSH. Both overloads end by probing the
 * filesystem for the MyISAM flag. Fields that one overload skips keep what an earlier call left,
 * or their Java defaults.
 */
package com.ys.acs;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class Application {

	public static final int MAX_ENVELOPES = 1;
	/**
	 * Two minutes expressed in seconds: 2 * 60 = 120.
	 */
	public static final int WAIT_TIMEOUT = 2 * 60; // second
	public static final int PERIODIC_TIME = 60;
	public static final int RESPONSE_TIME_OUT = 5; // second
	private int stunPort;
	private String sshUser;
	private String sshPwd;
	private String sshHost;
	private int sshPort;
	private String conReqUser;
	private String conReqPwd;
	private String tunnelHttpServer;
	/* whether myisam support */
	private Boolean isMyisamSupport;
	private TunnelType tunnelType;
	/**
	 * Stays null until getInstance or an init overload first runs; each later init reuses and
	 * overwrites this same object rather than replacing it.
	 */
	private static Application app;

	public static final String PROPERTY_STUN_PORT = "stun_port";
	public static final String PROPERTY_SSH_USER = "ssh_user";
	public static final String PROPERTY_SSH_PASS = "ssh_pwd";
	public static final String PROPERTY_SSH_HOST = "ssh_host";
	public static final String PROPERTY_SSH_PORT = "ssh_port";
	public static final String PROPERTY_CPE_USER = "cpe_req_user";
	public static final String PROPERTY_CPE_PASS = "cpe_req_pwd";
	public static final String PROPERTY_TUNNEL_HTTP_SERVER = "tunnel_http_srv";

	// Tunnel Type
	public enum TunnelType {
		SSH
	}

	public static Application getInstance() {
		// Created on first use; every later call returns the same object.
		if (app == null) {
			app = new Application();
		}
		return app;
	}

	/*
	 * myisam support is flagged by the presence of a marker file.
	 */
	private void checkInnoDb() {
		File file = new File("/clouddata/myacs/myisamsupport");
		// Stores true only if the marker file exists at the moment of the call; nothing rechecks
		// it afterwards.
		this.setMyisamSupport(file.exists());
	}

	/*
	 * Initialize the parameters from properties.
	 */
	public static void init(Properties p) {
		app = getInstance();
		// Integer.parseInt throws NumberFormatException when the stun_port key is missing or is
		// not a plain integer, which leaves every later field unset; the same holds for ssh_port
		// below.
		app.setStunPort(Integer.parseInt(p.getProperty(PROPERTY_STUN_PORT)));
		app.setSshUser(p.getProperty(PROPERTY_SSH_USER));
		app.setSshPwd(p.getProperty(PROPERTY_SSH_PASS));
		app.setSshHost(p.getProperty(PROPERTY_SSH_HOST));
		app.setSshPort(Integer.parseInt(p.getProperty(PROPERTY_SSH_PORT)));
		app.setConReqUser(p.getProperty(PROPERTY_CPE_USER));
		app.setConReqPwd(p.getProperty(PROPERTY_CPE_PASS));
		app.checkInnoDb();
	}

	/*
	 * Initialize the parameters from a map.
	 */
	public static void init(Map<String, Object> map) {
		app = getInstance();
		app.setSshUser((String) map.get(Application.PROPERTY_SSH_USER));
		app.setSshPwd((String) map.get(Application.PROPERTY_SSH_PASS));
		app.setSshHost((String) map.get(Application.PROPERTY_SSH_HOST));
		// Unboxing throws NullPointerException when ssh_port is absent, and the cast throws
		// ClassCastException if the map holds another type, such as the String "22".
		app.setSshPort((Integer) map.get(Application.PROPERTY_SSH_PORT));
		app.setTunnelHttpServer((String) map.get(PROPERTY_TUNNEL_HTTP_SERVER));
		app.checkInnoDb();

		// Only this overload sets the tunnel type; after a Properties-only init it stays null.
		app.setTunnelType(TunnelType.SSH);
	}

	public String getTunnelHttpServer() {
		return tunnelHttpServer;
	}

	public void setTunnelHttpServer(String tunnelHttpServer) {
		this.tunnelHttpServer = tunnelHttpServer;
	}

	public int getStunPort() {
		return stunPort;
	}

	public void setStunPort(int stunPort) {
		this.stunPort = stunPort;
	}

	public String getSshUser() {
		return sshUser;
	}

	public void setSshUser(String sshUser) {
		this.sshUser = sshUser;
	}

	public String getSshPwd() {
		return sshPwd;
	}

	public void setSshPwd(String sshPwd) {
		this.sshPwd = sshPwd;
	}

	public String getSshHost() {
		return sshHost;
	}

	public void setSshHost(String sshHost) {
		this.sshHost = sshHost;
	}

	public int getSshPort() {
		return sshPort;
	}

	public void setSshPort(int sshPort) {
		this.sshPort = sshPort;
	}

	public String getConReqUser() {
		return conReqUser;
	}

	public void setConReqUser(String conReqUser) {
		this.conReqUser = conReqUser;
	}

	public String getConReqPwd() {
		return conReqPwd;
	}

	public void setConReqPwd(String conReqPwd) {
		this.conReqPwd = conReqPwd;
	}

	public Boolean getMyisamSupport() {
		return isMyisamSupport;
	}

	public void setMyisamSupport(Boolean myisamSupport) {
		isMyisamSupport = myisamSupport;
	}

	public TunnelType getTunnelType() {
		return tunnelType;
	}

	public void setTunnelType(TunnelType tunnelType) {
		this.tunnelType = tunnelType;
	}

}
