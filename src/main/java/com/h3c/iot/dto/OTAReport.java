package com.h3c.iot.dto;

import lombok.Data;

/**
 * 设备版本上报
 */
@Data
public class OTAReport {
    private Terminal terminal;
    private String productKey;
    private String deviceId;
    private String version;
}
