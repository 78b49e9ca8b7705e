package com.h3c.iot.entity;

import lombok.Data;

@Data
public class GatewayModelGet {
    private String gwProductKey;
    private String gatewayType;
    private String createTime;
}
