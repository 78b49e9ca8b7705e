/*
 * Boots the Spring application and turns on RabbitMQ request dispatching, so the
 * @RabbitMqDispatcher handler methods in the controllers receive routed messages.
 */
package com.h3c.iot;

import com.cdapp.common.rabbitmq.annotation.EnableRabbitMqDispatcher;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@EnableRabbitMqDispatcher
@SpringBootApplication
public class IotgatewaymgrApplication {

    public static void main(String[] args) {
        SpringApplication.run(IotgatewaymgrApplication.class, args);
    }

}
