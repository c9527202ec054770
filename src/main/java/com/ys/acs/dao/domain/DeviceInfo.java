/*
 * Holds a device's identity, version strings, authorization, state, event, URL and GPS as plain
 * fields. Lombok generates getters, setters, equals, hashCode, a builder and both constructors, so
 * a field added here joins all of them. The int and long fields are primitives, so an unset one
 * reads as 0 rather than null.
 */
package com.ys.acs.dao.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of tbl_acs_device.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceInfo {
	private int id;
	private String sn;
	private String mac;
	private String model;
	private String firmware;
	private String hardware;
	private String configVersion;
	private String sysVersion;
	private String sysWebVersion;
	private String appVersion;
	private String appWebVersion;
	private String authCode;
	private String authType;
	private String state;
	private int triggerEvent;
	private String event;
	private String url;
	private long gmtCreate;
	private long gmtLast;
	private int abandon;
	private String gps;
	private String pn;
	private String productId;
	private String oemId;
	private String uptime;
}
