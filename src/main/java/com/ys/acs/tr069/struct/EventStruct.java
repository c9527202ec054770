/*
 * Serializable pair of an event code and its command key, built through Lombok's builder or either
 * constructor.
 */
package com.ys.acs.tr069.struct;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventStruct implements Serializable {
    private String eventCode;
    private String commandKey;
}
