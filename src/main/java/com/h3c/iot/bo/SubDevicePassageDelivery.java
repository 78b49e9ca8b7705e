package com.h3c.iot.bo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;

/**
 * 下发的通道配置
 */
@Data
public class SubDevicePassageDelivery implements Serializable {

    private String name;
    private String serverId;
    private String protocol;
    private String baudRate;
    private Integer byteSize;
    private String stopBits;
    private String parity;
    private String serialPort;
    private String ip;
    private Integer port;
    private String url;
    private String timeout;
    private String userName;
    private String password;
    private String secMode;
    private String secPolicy;
    private JSONObject customJson;
}
