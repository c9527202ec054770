/*
 * Serializable tunnel settings: credentials, remote address and port, local bind port, duration
 * and a device address.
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
public class TunnelStruct implements Serializable {
    private String user;
    private String password;
    private String remoteIP;
    /**
     * Primitive ports and duration stay zero when the builder or no-args constructor leaves them
     * unset.
     */
    private int remotePort;
    private int bindPort;
    private long duration;
    private String device_n2n_ip;
}
