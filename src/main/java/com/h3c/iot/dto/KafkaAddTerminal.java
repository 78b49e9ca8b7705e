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

  public String getTmnOIDIndex() {
    return tmnOIDIndex;
  }

  public String getTmnDevSN() {
    return tmnDevSN;
  }

  public String getProductKey() {
    return productKey;
  }

  public String getSceneID() {
    return sceneID;
  }

  public void setTmnOIDIndex(final String tmnOIDIndex) {
    this.tmnOIDIndex = tmnOIDIndex;
  }

  public void setTmnDevSN(final String tmnDevSN) {
    this.tmnDevSN = tmnDevSN;
  }

  public void setProductKey(final String productKey) {
    this.productKey = productKey;
  }

  public void setSceneID(final String sceneID) {
    this.sceneID = sceneID;
  }

  /**
   * Mirrors Lombok's generated format, listing fields in declaration order.
   */
  @Override
  public String toString() {
    return "KafkaAddTerminal(tmnOIDIndex="
        + this.getTmnOIDIndex()
        + ", tmnDevSN="
        + this.getTmnDevSN()
        + ", productKey="
        + this.getProductKey()
        + ", sceneID="
        + this.getSceneID()
        + ")";
  }
}
