/*
 * Publishes JSON payloads to RabbitMQ through Spring AMQP from static code. Spring injects the
 * RabbitTemplate through the instance setter into a static field, so send works only after the
 * container has created this component.
 */
package com.h3c.iot.util;

import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RabbitUtil {
    private static RabbitTemplate rabbitTemplate;
    @Autowired
    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        RabbitUtil.rabbitTemplate = rabbitTemplate;
    }

    public static void send(String exchange, String routingKey, JSONObject msg) {
        String msgStr = msg.toString();
        MessageProperties properties = new MessageProperties();
        // The body is the JSON text encoded with the platform default charset, and no headers or
        // content type are set on the properties.
        Message message = new Message(msgStr.getBytes(), properties);
        rabbitTemplate.convertAndSend(exchange,routingKey, message);
    }
}
