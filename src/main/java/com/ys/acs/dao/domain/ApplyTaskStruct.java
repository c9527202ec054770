/*
 * Lombok data holder with a command key, a boxed nullable finish time and an int success field.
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
public class ApplyTaskStruct {
	private String commandKey;
	private Long finishTime;
	private int successed;
}
