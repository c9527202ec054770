/*
 * Holds a file transfer task for one device serial number, with its file id, action, stage,
 * credentials, times, result reason and URL. Lombok supplies the accessors, a builder and both
 * constructors. taskId and taskCommander are boxed and stay null until set.
 */
package com.ys.acs.dao.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of tbl_acs_file_task. Times are seconds since the epoch.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransFileTask {
	private Integer taskId;
	private int fileId;
	private String sn;
	private String action;
	private String task;
	private String stage;
	private String terminable;
	private Long taskCommander;
	private String user;
	private String pass;
	private long createTime;
	private long finishTime;
	private String reason;
	private String url;
}
