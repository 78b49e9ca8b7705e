/*
 * Stand-in for the in-house Kong MQ dispatcher library (com.cdapp.common.rabbitmq), which no
 * registry serves: one console request as Kong puts it on RabbitMQ.
 */
package com.cdapp.common.rabbitmq.bean;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class KongMqRequest {
    private String uri;
    private String httpMethod;
    /** the CAS session as JSON text */
    private String session;
    private JSONObject params;
}
