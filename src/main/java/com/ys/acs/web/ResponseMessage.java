package com.ys.acs.web;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JSON reply: this server's failures, and the tunnel server's answers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResponseMessage {
	private Boolean success;
	private Integer code;
	private String msg;
	private Map<String, Object> data;
}
