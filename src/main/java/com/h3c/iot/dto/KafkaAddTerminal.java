/*
 * Holds a terminal's OID index, serial, product key and scene id, taken in that order by the
 * constructor. @Data adds accessors, and equality covers all four fields.
 */
package com.h3c.iot.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@Data
public class KafkaAddTerminal {
  private String tmnOIDIndex;
  private String tmnDevSN;
  private String productKey;
  private String sceneID;

  public KafkaAddTerminal(
      final String tmnOIDIndex,
      final String tmnDevSN,
      final String productKey,
      final String sceneID) {
    this.tmnOIDIndex = tmnOIDIndex;
    this.tmnDevSN = tmnDevSN;
    this.productKey = productKey;
    this.sceneID = sceneID;
  }
}
