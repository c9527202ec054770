package com.ys.acs.dao;

import com.ys.acs.dao.domain.SSHTunnelInfo;

import java.util.List;

public interface ISSHTunnelDao {

	public SSHTunnelInfo getSSHTunnelInfo(String sn);

	public boolean updateState(SSHTunnelInfo info);

	public boolean update(SSHTunnelInfo info);

	public SSHTunnelInfo getUnusedPort();

	public List<SSHTunnelInfo> getExpireTunnels();

	public boolean delete(SSHTunnelInfo info);

	/**
	 * portIsWait and setPortUnused take the device's serial number, not a port.
	 */
	public boolean portIsWait(String sn);

	public void setPortUnused(String sn);

}
