package com.h3c.iot.entity;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @Description: 网关信息
 */
@Data
@Document("gateway_info")
public class GatewayInfo {
    @Id
    private String id;
    private String gwProductKey;
    private String gwDeviceId;
    private String scenarioId;
    private String version;
}
