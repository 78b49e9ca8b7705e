package com.h3c.iot.entity;

import lombok.Data;

@Data
public class SubDevPassageDisplay {
    private String serverId;
    private String serverName;
    private Content content;
    private long subDeviceNum;
}
