/*
 * Holds a shop id, gateway product key and device serial. The explicit constructor means no
 * no-argument constructor exists, and @Data adds accessors and equality over all three fields.
 */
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
}
