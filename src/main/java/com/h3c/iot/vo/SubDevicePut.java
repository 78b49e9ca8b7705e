/*
 * Holds three required strings and the same optional fields as the post form, checked only when a
 * validator runs.
 */
package com.h3c.iot.vo;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class SubDevicePut {

    @NotBlank
    private String productKey;

    @NotBlank
    private String deviceId;

    @NotBlank
    private String protocol4ChildDevice;

    private String serverName;

    private String serverId;

    /**
     * Same 1 to 247 range as the post form, and leaving it null skips the check.
     */
    @Min(1)
    @Max(247)
    private Integer slaveId;

    private String displayNamePath;

    private String custom;

}
