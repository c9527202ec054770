package com.ys.acs.dao.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One GPS fix of a device; time is seconds since the epoch.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceGpsInfo {
	private Integer deviceId;
	private float lat;
	private float lng;
	private float speed;
	private Long time;
}
