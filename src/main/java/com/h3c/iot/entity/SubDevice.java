/*
 * Stores one child device behind a gateway as a MongoDB document in the sub_device collection,
 * with Bean Validation constraints on its identifiers.
 */
package com.h3c.iot.entity;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document("sub_device")
public class SubDevice {
    @Id
    private String id;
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
    private Boolean state;
    private String serverName;
    private String serverId;
    private String lastOnlineTime;
    @Min(1L)
    @Max(247L)
    private Integer slaveId;
    private String displayNamePath;
    private String custom;
    private String shopId;
    private String version;
    private String tmnOIDIndex;
}
