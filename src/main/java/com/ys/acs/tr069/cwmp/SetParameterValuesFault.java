/*
 * Serializable holder that pairs a parameter name with its fault code and fault text, with
 * accessors, constructors and a builder generated by Lombok.
 */
package com.ys.acs.tr069.cwmp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SetParameterValuesFault implements Serializable {
    private String parameterName;
    private String faultCode;
    private String faultString;
}
