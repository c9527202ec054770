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
	 * portIsWait and setPortUnused take the port as a String, not an int.
	 */
	public boolean portIsWait(String port);

	public void setPortUnused(String port);

}
