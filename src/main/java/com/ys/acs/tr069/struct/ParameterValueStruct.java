/*
 * A serializable name/value pair for one parameter, with Lombok-made accessors, builder and
 * constructors.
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
public class ParameterValueStruct implements Serializable {
    private String name;
    private String value;
}
