/*
 * Lombok data holder for a file to deliver: id, name, type, MD5 checksum and an expect value.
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
public class DeliveryFile {
	private int fileId;
	private String fileName;
	private String fileType;
	private String md5;
	private String expect;
}
