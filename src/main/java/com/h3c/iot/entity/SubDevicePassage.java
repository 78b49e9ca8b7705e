package com.h3c.iot.entity;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @Description: 子设备通道
 */
@Data
@Document("sub_device_passage")
public class SubDevicePassage {
    @Id
    private String id;
    private String shopId;
    private String gwProductKey;
    private String gwDeviceId;
    private String protocol4ChildDevice;
    private String serverName;
    private String serverId;
    private Content content;
}
