package com.h3c.iot.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@Data
public class GatewayQueue {
  private String shopId;
  private String gwProductKey;
  private String devSn;

  public GatewayQueue(final String shopId, final String gwProductKey, final String devSn) {
    this.shopId = shopId;
    this.gwProductKey = gwProductKey;
    this.devSn = devSn;
  }

  public String getShopId() {
    return shopId;
  }

  public String getGwProductKey() {
    return gwProductKey;
  }

  public String getDevSn() {
    return devSn;
  }

  public void setShopId(final String shopId) {
    this.shopId = shopId;
  }

  public void setGwProductKey(final String gwProductKey) {
    this.gwProductKey = gwProductKey;
  }

  public void setDevSn(final String devSn) {
    this.devSn = devSn;
  }

  /**
   * Matches the output format Lombok would generate.
   */
  @Override
  public String toString() {
    return "GatewayQueue(shopId="
        + this.getShopId()
        + ", gwProductKey="
        + this.getGwProductKey()
        + ", devSn="
        + this.getDevSn()
        + ")";
  }
}
