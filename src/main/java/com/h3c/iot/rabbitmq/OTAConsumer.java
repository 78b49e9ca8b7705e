/*
 * Records a version reported over RabbitMQ, storing it on the sub-device row or the gateway row
 * that the report's product key and device id identify. Reports for unknown devices change
 * nothing, and any exception rejects the message without requeue.
 */
package com.h3c.iot.rabbitmq;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.dto.OTAReport;
import com.h3c.iot.entity.GatewayInfo;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.rabbitmq.config.RabbitmqConfig;
import com.h3c.iot.repository.GatewayInfoRepository;
import com.h3c.iot.repository.SubDeviceRepository;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

/**
 * Description: OTA消息消费 <br>
 */
@Component
public class OTAConsumer {
    private static final Logger log = LoggerFactory.getLogger(OTAConsumer.class);
    private final SubDeviceRepository subDeviceRepository;
    private final GatewayInfoRepository gatewayInfoRepository;

    public OTAConsumer(SubDeviceRepository subDeviceRepository, GatewayInfoRepository gatewayInfoRepository) {
        this.subDeviceRepository = subDeviceRepository;
        this.gatewayInfoRepository = gatewayInfoRepository;
    }

    /**
     * 设备版本上报，版本保存在子设备表或网关表中
     */
    @RabbitListener(queues = RabbitmqConfig.ROUTINGKEY_VERSION_REPORT)
    public void reportVersion(Message message, Channel channel) throws IOException {
        try {
            OTAReport otaReport = JSONObject.parseObject(message.getBody(), OTAReport.class);
            log.info("设备版本上报：" + otaReport);
            // A report whose terminal is null makes the switch throw NullPointerException, which
            // lands in the catch below and rejects the message.
            switch (otaReport.getTerminal()) {
                case DEVICE:
                    SubDevice subDevice = subDeviceRepository.findByProductKeyAndDeviceId(
                            otaReport.getProductKey(), otaReport.getDeviceId());
                    // A missing row is ignored without a log entry, and the message is still
                    // acknowledged because nothing is thrown.
                    if (subDevice != null) {
                        subDevice.setVersion(otaReport.getVersion());
                        subDeviceRepository.save(subDevice);
                    }
                    break;
                case GATEWAY:
                    // For GATEWAY, the report's productKey and deviceId are matched against the
                    // gateway's own keys.
                    GatewayInfo gatewayInfo = gatewayInfoRepository.findByGwProductKeyAndGwDeviceId(
                            otaReport.getProductKey(), otaReport.getDeviceId());
                    if (gatewayInfo != null) {
                        gatewayInfo.setVersion(otaReport.getVersion());
                        gatewayInfoRepository.save(gatewayInfo);
                    }
                    break;
                // Any terminal other than DEVICE and GATEWAY is only logged, and the message is
                // still acknowledged.
                default:
                    log.error("enum参数错误");
                    break;
            }
        } catch (Exception e) { //未知异常
            log.error("unknown error!", e);
            // 拒绝消息，避免重入队列（消息由容器确认，不能再自行确认）
            throw new AmqpRejectAndDontRequeueException("unknown error!", e);
        }
    }

}
