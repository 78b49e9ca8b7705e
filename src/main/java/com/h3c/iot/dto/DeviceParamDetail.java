/*
 * Adds device identity, signing, timestamp and session fields to DeviceParam. @Data gives
 * accessors, and callSuper = false leaves the inherited gateway fields out of equals and hashCode.
 */
package com.h3c.iot.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class DeviceParamDetail extends DeviceParam {
  private String productKey;
  private String deviceId;
  private String sign;
  private String signmethod;
  private Long timestamp;
  private String clientId;
  private Boolean cleanSession;

  /**
   * Written by hand, so it replaces Lombok's version and also prints the inherited gwProductKey
   * and gwDeviceId.
   */
  @Override
  public String toString() {
    return "DeviceParamDetail{"
        + "productKey='"
        + productKey
        + '\''
        + ", deviceId='"
        + deviceId
        + '\''
        + ", sign='"
        + sign
        + '\''
        + ", signmethod='"
        + signmethod
        + '\''
        + ", timestamp="
        + timestamp
        + ", clientId='"
        + clientId
        + '\''
        + ", cleanSession="
        + cleanSession
        + ", gwProductKey='"
        + gwProductKey
        + '\''
        + ", gwDeviceId='"
        + gwDeviceId
        + '\''
        + '}';
  }
}
