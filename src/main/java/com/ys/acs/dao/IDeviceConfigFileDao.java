package com.ys.acs.dao;

import com.ys.acs.dao.domain.DeviceConfigFile;
import com.ys.acs.exception.FinderException;

public interface IDeviceConfigFileDao {
  /**
   * get config file for device.
   * 
   * @param sn
   * @return config file for device if record exist
   * @throws FinderException
   */
  DeviceConfigFile getDeviceConfigFile(String sn) throws FinderException;

  /**
   * Write counterpart of getDeviceConfigFile; unlike the lookup, it declares no checked exception.
   */
  void replaceDeviceConfigFile(DeviceConfigFile config_file);
}
