/*
 * Serializable value object holding a device's identifying strings, with Lombok-generated
 * accessors, equality, builder and constructors.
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
public class DeviceIdStruct implements Serializable {
    private String manufacturer;
    /**
     * Lombok derives getOUI and setOUI from this field name.
     */
    private String OUI;
    private String productClass;
    private String serialNumber;
    private String mac;
    private String productId;
    private String oemId;
    private String configVersion;
}
