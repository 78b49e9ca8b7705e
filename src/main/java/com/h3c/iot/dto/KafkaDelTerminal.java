/*
 * Holds three string fields; Lombok generates accessors and one constructor taking them in
 * declared order.
 */
package com.h3c.iot.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
public class KafkaDelTerminal {
    private String tmnOIDIndex;
    private String productKey;
    private String tmnDevSN;
}
