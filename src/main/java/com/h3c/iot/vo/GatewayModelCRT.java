/*
 * Four unvalidated strings; Lombok @Data generates getters, setters, equals and hashCode.
 */
package com.h3c.iot.vo;

import lombok.Data;

@Data
public class GatewayModelCRT {

    private String gwProductKey;

    private String authMethod;

    private String authLevel;

    private String protocolType;

}
