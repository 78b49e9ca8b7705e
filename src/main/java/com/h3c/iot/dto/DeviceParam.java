/*
 * Serializable holder of a gateway product key and device id, with Lombok-generated equals,
 * hashCode and toString. The fields are protected, so subclasses read them directly.
 */
package com.h3c.iot.dto;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class DeviceParam implements Serializable {
  protected String gwProductKey;
  protected String gwDeviceId;

  public String getGwProductKey() {
    return gwProductKey;
  }

  public String getGwDeviceId() {
    return gwDeviceId;
  }

  public void setGwProductKey(final String gwProductKey) {
    this.gwProductKey = gwProductKey;
  }

  public void setGwDeviceId(final String gwDeviceId) {
    this.gwDeviceId = gwDeviceId;
  }
}
