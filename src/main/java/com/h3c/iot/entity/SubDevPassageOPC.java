package com.h3c.iot.entity;

import lombok.Data;

@Data
public class SubDevPassageOPC extends Content {
    private String url;
    private String timeout;
    private String userName;
    private String password;
}
