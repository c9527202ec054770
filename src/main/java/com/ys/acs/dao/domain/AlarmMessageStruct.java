package com.ys.acs.dao.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode, toString, a builder and both constructors.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmMessageStruct {
	private String eventId; // event's id
	private String happenTime; // event's happen time
	private String params; // detail params
}
