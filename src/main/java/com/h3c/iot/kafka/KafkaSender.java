/*
 * A Spring component that publishes any object to a named Kafka topic through the injected
 * KafkaTemplate, logging the topic and message first. KafkaTemplate.send is asynchronous, and its
 * returned future is not awaited here.
 */
package com.h3c.iot.kafka;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * Utile class: used to send kafka msg
 */
@Component
public class KafkaSender {
    private final Logger logger = LoggerFactory.getLogger(KafkaSender.class);

    @Autowired
    private KafkaTemplate kafkaTemplate;

    public void send(String topic, Object message) {

        logger.info("[KafkaSender] topic = " + topic + " message = " + message);
        kafkaTemplate.send(topic, message);

    }
}
