/*
 * Declares the RabbitMQ topology: one direct exchange, three queues with one binding each, and a
 * JSON message converter. Each queue is named after its routing key and bound with that same key,
 * so a message published to the exchange with the config-delivery key reaches only the queue of
 * that name.
 */
package com.h3c.iot.rabbitmq.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitmqConfig {

    /**
     * rabbit mq消息模式，ROUTINGKEY_CONFIG_PUSH，配置下发
     * ROUTINGKEY_TOPO_MANAGE，拓扑管理
     */
    public static final String ROUTINGKEY_CONFIG_PUSH = "iotsdkservermgr/config-delivery";
    public static final String ROUTINGKEY_TOPO_MANAGE = "iotsdkservermgr_topo/manage";
    public static final String ROUTINGKEY_VERSION_REPORT = "iotsdkservermgr/version-report";
    public static final String EXCHANGE_EX_DIRECT = "ex_direct";


    @Bean
    public DirectExchange directExchange() {
        // The two flags make the exchange non-durable and auto-deleted, so the broker drops it
        // once its last binding is removed.
        return new DirectExchange(EXCHANGE_EX_DIRECT, false,true);

    }

    @Bean
    public Queue configPushQueue() {
        return new Queue(ROUTINGKEY_CONFIG_PUSH);
    }

    @Bean
    public Queue topoManageQueue() { return new Queue(ROUTINGKEY_TOPO_MANAGE); }

    @Bean
    public Binding bindingConfigPush() {
        // Inside a @Configuration class these bean-method calls return the container's singleton
        // queue and exchange rather than new instances, so the binding refers to the declared
        // beans.
        return BindingBuilder.bind(configPushQueue()).to(directExchange()).with(ROUTINGKEY_CONFIG_PUSH);
    }

    @Bean
    public Binding bindingTopoManage() {
        return BindingBuilder.bind(topoManageQueue()).to(directExchange()).with(ROUTINGKEY_TOPO_MANAGE);
    }

    @Bean
    public Queue versionReportQueue() { return new Queue(ROUTINGKEY_VERSION_REPORT); }

    @Bean
    public Binding bindingVersionReport() {
        return BindingBuilder.bind(versionReportQueue()).to(directExchange()).with(ROUTINGKEY_VERSION_REPORT);
    }

    /**
     * 监听器的返回值（如配置下发）以JSON文本应答
     */
    @Bean
    public MessageConverter jsonMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }
}
