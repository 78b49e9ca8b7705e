/*
 * Mutable holder of four registration fields; Lombok generates accessors, equals, hashCode and
 * toString.
 */
package com.h3c.iot.dto;

import lombok.Data;

@Data
public class RegisterResponseData {
    private Long OIDIndex;
    private String productKey;
    private String deviceId;
    private String deviceSecret;

    public RegisterResponseData() {
    }
}
