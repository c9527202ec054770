/*
 * Lombok record of a device's config-file state: serial number, force-update string and nullable
 * update time.
 */
package com.ys.acs.dao.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceConfigFile {
  private String sn;
  private String forceUpdating;
  private Long updateTime;
}
