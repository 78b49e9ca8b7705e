/*
 * Spring Data MongoDB maps this class to the gateway_model collection, with id as the document
 * key. The javax.validation annotations take effect only where a validator runs.
 */
package com.h3c.iot.entity;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @Description: 网关模型
 */
@Data
@ToString
@Document(collection = "gateway_model")
public class GatewayModel {
    @Id
    private String id;
    private String owner;
    private String gwProductKey;
    @NotBlank
    private String gatewayType;
    @NotBlank
    private String protocolType;
    @NotBlank
    private String gatewayIdType;
    @NotNull
    private Integer gatewayIdLen;
    private String idFormat;
    @NotBlank
    private String accessType;
    @NotBlank
    private String dataFormat;
    @NotBlank
    private String authMethod;
    @NotBlank
    private String authLevel;
    private Integer regNum;
    private String createTime;
}
