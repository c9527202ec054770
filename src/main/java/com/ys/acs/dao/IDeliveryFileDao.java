/*
 * Declares the lookup of one delivery file by its id, failing with FinderException.
 */
package com.ys.acs.dao;

import com.ys.acs.dao.domain.DeliveryFile;
import com.ys.acs.exception.FinderException;

public interface IDeliveryFileDao {

	DeliveryFile getDeliveryFile(int fileId) throws FinderException;
}
