package com.h3c.iot.dto;

import lombok.Data;

@Data
public class KafkaUpdateGatewayType {
    private String topic;
    private Object message;
}
