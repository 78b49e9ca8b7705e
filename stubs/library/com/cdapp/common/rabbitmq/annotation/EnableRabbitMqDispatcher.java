/*
 * Stand-in for the in-house Kong MQ dispatcher library (com.cdapp.common.rabbitmq), which no
 * registry serves: switches the dispatcher on.
 */
package com.cdapp.common.rabbitmq.annotation;

import com.cdapp.common.rabbitmq.RabbitMqRequestDispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(RabbitMqRequestDispatcher.class)
public @interface EnableRabbitMqDispatcher {
}
