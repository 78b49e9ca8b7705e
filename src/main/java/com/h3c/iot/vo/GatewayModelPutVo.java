/*
 * Two strings, each rejected by validation when null or only whitespace.
 */
package com.h3c.iot.vo;

import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class GatewayModelPutVo {
    @NotBlank
    private String gwProductKey;
    @NotBlank
    private String gatewayType;
}
