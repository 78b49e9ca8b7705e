/*
 * Carries seven required strings, which fail Bean Validation when null or blank, plus four
 * optional fields. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.h3c.iot.vo;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class SubDevicePost {

    @NotBlank
    private String gwProductKey;

    @NotBlank
    private String gwDeviceId;

    @NotBlank
    private String productKey;

    @NotBlank
    private String deviceType;

    @NotBlank
    private String deviceId;

    @NotBlank
    private String deviceName;

    @NotBlank
    private String protocol4ChildDevice;

    private String serverName;

    private String serverId;

    /**
     * A null value passes both bounds, and any given value must lie between 1 and 247.
     */
    @Min(1)
    @Max(247)
    private Integer slaveId;

    private String displayNamePath;

    private String custom;
}
