/*
 * Stand-in for the in-house Kong MQ dispatcher library (com.cdapp.common.rabbitmq), which no
 * registry serves: marks the handler of one console request, found by its uri and httpMethod.
 */
package com.cdapp.common.rabbitmq.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RabbitMqDispatcher {

    String uri();

    String httpMethod();
}
