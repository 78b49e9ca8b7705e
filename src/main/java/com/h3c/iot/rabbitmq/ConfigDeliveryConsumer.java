/*
 * Answers a gateway's configuration request taken from a RabbitMQ queue by building three lists
 * for the gateway named in the message: property models for each sub-device's product, channel
 * (server) settings for each protocol, and connection settings for each sub-device. The models
 * come from an HTTP endpoint that is queried once per sub-device. The channels and devices come
 * from repositories keyed by the gateway's product key and device id. The listener returns the
 * result as a JSONObject, which Spring AMQP sends as the reply, and any failure in the three
 * builders reaches the one catch, which rejects the message without requeue.
 */
package com.h3c.iot.rabbitmq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.util.StringUtil;
import com.h3c.iot.bo.ConfigDelivery;
import com.h3c.iot.bo.Device;
import com.h3c.iot.bo.Model;
import com.h3c.iot.bo.SubDevicePassageDelivery;
import com.h3c.iot.dto.DeviceParam;
import com.h3c.iot.entity.GatewayInfo;
import com.h3c.iot.entity.SubDevPassageCustomize;
import com.h3c.iot.entity.SubDevPassageModbus;
import com.h3c.iot.entity.SubDevPassageOPC;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.entity.SubDevicePassage;
import com.h3c.iot.repository.GatewayInfoRepository;
import com.h3c.iot.repository.SubDevPassageRepository;
import com.h3c.iot.repository.SubDeviceRepository;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Description: 下发配置<br>
 */

@Component
public class ConfigDeliveryConsumer {
    private static final Logger log = LoggerFactory.getLogger(ConfigDeliveryConsumer.class);

    private final GatewayInfoRepository gatewayInfoRepository;
    private final SubDevPassageRepository subDevPassageRepository;
    private final SubDeviceRepository subDeviceRepository;
    private final RestTemplate restTemplate;
    /**
     * Base URL of the property endpoint; modelConfig appends "?productKey=" and the key, e.g. base
     * + "?productKey=pk1".
     */
    @Value("${IOTFORMMGR_GET_PROPERTY}")
    private String IOTFORMMGR_GET_PROPERTY;

    public ConfigDeliveryConsumer(GatewayInfoRepository gatewayInfoRepository,
                                  SubDevPassageRepository subDevPassageRepository,
                                  SubDeviceRepository subDeviceRepository,
                                  RestTemplate restTemplate) {
        this.gatewayInfoRepository = gatewayInfoRepository;
        this.subDevPassageRepository = subDevPassageRepository;
        this.subDeviceRepository = subDeviceRepository;
        this.restTemplate = restTemplate;
    }

    /**
     * 网关下面所有的配置：通道组管理，子设备配置，属性配置
     */
    @RabbitListener(queues = "iotsdkservermgr/config-delivery")
    public JSONObject getConfig(final Message message, Channel channel) throws IOException {
        // The body is parsed before the try block, so only failures from the gateway lookup onward
        // are turned into the reject below.
        DeviceParam deviceParam = JSONObject.parseObject(message.getBody(), DeviceParam.class);
        log.info("配置下发：" + deviceParam);
        ConfigDelivery configDelivery = new ConfigDelivery();
        GatewayInfo gatewayInfo;
        try {
            gatewayInfo = gatewayInfoRepository.findByGwProductKeyAndGwDeviceId(
                    deviceParam.getGwProductKey(), deviceParam.getGwDeviceId());
            // An unknown gateway ends the call with null, so no reply result is produced; nothing
            // is thrown, so the container acknowledges the message as handled.
            if (null == gatewayInfo) {
                return null;
            }

            // The three builders are independent, but the HTTP calls in modelConfig run first, so
            // an unreachable property service aborts the request before channels and devices are
            // read. Each builder returns null rather than an empty list when the gateway has no
            // rows.
            configDelivery.setModelList(modelConfig(deviceParam));
            configDelivery.setServerList(serverConfig(deviceParam));
            configDelivery.setDeviceList(deviceConfig(deviceParam));

            // Serializing the bean and parsing it back turns it into a plain JSONObject tree by
            // fastjson's field mapping, and that tree is what the listener returns.
            String config = JSONObject.toJSONString(configDelivery);
            // 配置中含通道密码，不写入日志
            log.info("配置下发完成：" + deviceParam);
            return JSONObject.parseObject(config);
        } catch (Exception e) {
            log.error("unknown error!", e);
            // 拒绝消息，避免unknown错误重入队列（消息由容器确认，不能再自行确认）
            throw new AmqpRejectAndDontRequeueException("unknown error!", e);
        }
    }

    /**
     * 所有子设备终端型号配置
     */
    private List<Model> modelConfig(DeviceParam deviceParam) {
        // Builds one Model per sub-device whose property query returns a data array; sub-devices
        // without one are skipped, so the result can be shorter than the sub-device list.
        List<Model> modelList = new ArrayList<>();
        List<SubDevice> subDeviceList = subDeviceRepository.findByGwProductKeyAndGwDeviceId(
                deviceParam.getGwProductKey(), deviceParam.getGwDeviceId());
        if (subDeviceList.isEmpty()) {
            return null;
        }
        log.info("  =====1111=====  //网关下面所有子设备终端型号属性配置");
        for (SubDevice subDevice : subDeviceList) {
            List<JSONObject> properties = new ArrayList<>();
            Model model = new Model();
            model.setProfile(model.instanceProfile(subDevice.getProductKey()));// 厂商属性
            String url = IOTFORMMGR_GET_PROPERTY + "?productKey=" + subDevice.getProductKey();
            JSONObject jsonObject;
            try {
                //参数是1.查询属性指令的HTTP接口  2.jsonObject的类型  3.无参数
                jsonObject = restTemplate.getForObject(url, JSONObject.class);
            } catch (RestClientException r) {
                log.error("http error!", r);
                // Rethrowing stops the whole build; getConfig catches the exception and rejects
                // the message, so a single failing product means no reply at all.
                throw r;
            }
            log.info("查询属性指令的url:" + url + ";返回的jsonObject:" + jsonObject);


            // A null response body fails here with an exception, which getConfig handles in the
            // same way as an HTTP error.
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            if (jsonArray == null) {
                log.info("********该设备没有属性********");
                continue;
            }
            Iterator<Object> jsonObjectIterator = jsonArray.iterator();  //我得保证这个jsonArray里面有一个JSONObject

            while (jsonObjectIterator.hasNext()) {
                JSONObject config = new JSONObject();
                Object next = jsonObjectIterator.next();
                // Each element is converted to a JSONObject; an element that is not an object
                // makes this cast throw and aborts the request.
                JSONObject capacity = (JSONObject) JSONObject.toJSON(next);

                // When extConfig exists, config becomes that nested object, and the put and remove
                // below edit it in place. Example:
                // {extConfig:{addr:1,productKey:pk},capacityTopic:t1,productKey:pk} yields
                // {addr:1,propertyTopic:t1}, while {capacityTopic:t1} alone yields
                // {propertyTopic:t1}.
                if (capacity.containsKey("extConfig")) {  //如果这个jsonObject中有extConfig这个key就回true。
                    config = capacity.getJSONObject("extConfig");
                }
                if (capacity.containsKey("capacityTopic")) {
                    config.put("propertyTopic", capacity.getString("capacityTopic"));
                }
                if (capacity.containsKey("productKey")) {
                    config.remove("productKey");
                }
                properties.add(config);
            }
            model.setProperties(properties);
            modelList.add(model);
        }
        return modelList;
    }

    /**
     * 所有子设备连接配置
     */
    private List<Device> deviceConfig(DeviceParam deviceParam) {
        // Queries the same sub-device rows as modelConfig a second time and gives each one a
        // deviceConfig, built by the Device helper that matches its protocol string.
        List<Device> deviceList = new ArrayList<>();
        List<SubDevice> subDeviceList = subDeviceRepository.findByGwProductKeyAndGwDeviceId(
                deviceParam.getGwProductKey(), deviceParam.getGwDeviceId());
        if (subDeviceList.isEmpty()) {
            return null;
        }
        log.info("  =====33333=====  //网关下面所有子设备的连接配置");
        for (SubDevice subDevice : subDeviceList) {
            Device device = new Device();
            device.setProductKey(subDevice.getProductKey());
            device.setDeviceId(subDevice.getDeviceId());

            // Protocol strings are matched exactly and case-sensitively; both Modbus variants are
            // built from the server id and the slave id.
            if ("Modbus-RTU".equals(subDevice.getProtocol4ChildDevice()) || "Modbus-TCP".equals(subDevice.getProtocol4ChildDevice())) {
                device.setDeviceConfig(device.modbusConfig(subDevice.getServerId(), subDevice.getSlaveId()));
                deviceList.add(device);
                continue;
            }
            if ("opcua".equals(subDevice.getProtocol4ChildDevice())) {//实体类中获取IP、端口等信息
                device.setDeviceConfig(device.opcuaConfig(subDevice.getServerId(),
                        subDevice.getDisplayNamePath()));// 对于OPC-UA协议，displayNamePath用于定位设备在server上的唯一性
                deviceList.add(device);
                continue;
            }
            if ("customize".equals(subDevice.getProtocol4ChildDevice())) {//实体类中获取IP、端口等信息
                // The stored custom text is parsed as a JSON object at this point, so malformed
                // text throws and rejects the whole request.
                device.setDeviceConfig(device.customizeConfig(subDevice.getServerId(),
                        JSONObject.parseObject(subDevice.getCustom())));
                deviceList.add(device);
                continue;
            }
            // Any other protocol string ends up here, and that device is left out of the returned
            // list.
            log.info("支持的协议类型:modbus,opcua,customize");
            device.setProductKey(null);
            device.setDeviceId(null);

        }
        return deviceList;
    }

    /**
     * 通道组管理项配置,各种协议,IP、端口等信息。
     */
    private List<SubDevicePassageDelivery> serverConfig(DeviceParam deviceParam) {
        // Turns each channel row of the gateway into a delivery object that carries the name, the
        // server id and only the fields its protocol uses. Rows with an unsupported protocol or
        // Modbus mode are skipped by continue before they are added.
        List<SubDevicePassageDelivery> serverList = new ArrayList<>();
        List<SubDevicePassage> subDevicePassageList = subDevPassageRepository.findByGwProductKeyAndGwDeviceId(
                deviceParam.getGwProductKey(), deviceParam.getGwDeviceId());
        if (subDevicePassageList.isEmpty()) {
            log.info("该网关不存在");
            return null;
        }
        log.info("  =====22222====  //网关下面所有的子设备通道管理");
        for (SubDevicePassage subDevicePassage : subDevicePassageList) {
            SubDevicePassageDelivery subDevicePassageDelivery = new SubDevicePassageDelivery();
            subDevicePassageDelivery.setName(subDevicePassage.getServerName());
            subDevicePassageDelivery.setServerId(subDevicePassage.getServerId());
            // The protocol and the Modbus mode are compared with equals on the stored value, so a
            // null value throws. The content is cast to the class for that protocol, and content
            // of another class throws ClassCastException, which getConfig turns into a reject.
            if (subDevicePassage.getProtocol4ChildDevice().equals("modbus")) {
                SubDevPassageModbus subDevPassageModbus = (SubDevPassageModbus) subDevicePassage.getContent();
                if (subDevPassageModbus.getProtocol().equals("RTU")) {  //传输模式：RTU/TCP
                    subDevicePassageDelivery.setBaudRate(subDevPassageModbus.getBaudRate());
                    subDevicePassageDelivery.setProtocol("RTU");
                    subDevicePassageDelivery.setByteSize(subDevPassageModbus.getByteSize());
                    subDevicePassageDelivery.setStopBits(subDevPassageModbus.getStopBits());
                    subDevicePassageDelivery.setParity(subDevPassageModbus.getParity());
                    subDevicePassageDelivery.setSerialPort(subDevPassageModbus.getSerialPort());
                } else if (subDevPassageModbus.getProtocol().equals("TCP")) {
                    subDevicePassageDelivery.setProtocol("TCP");
                    subDevicePassageDelivery.setIp(subDevPassageModbus.getIp());
                    subDevicePassageDelivery.setPort(subDevPassageModbus.getPort());
                } else {
                    log.info("modbus不支持的传输模式。");
                    continue;
                }
            } else if (subDevicePassage.getProtocol4ChildDevice().equals("opcua")) {
                SubDevPassageOPC subDevPassageOPC = (SubDevPassageOPC) subDevicePassage.getContent();
                subDevicePassageDelivery.setUrl(subDevPassageOPC.getUrl());
                subDevicePassageDelivery.setTimeout(subDevPassageOPC.getTimeout());
                // The credentials and the None security settings are sent only when both the user
                // name and the password are non-empty; otherwise those fields stay unset.
                if (StringUtil.isNotEmpty(subDevPassageOPC.getUserName()) && StringUtil.isNotEmpty(subDevPassageOPC.getPassword())) {
                    subDevicePassageDelivery.setUserName(subDevPassageOPC.getUserName());
                    subDevicePassageDelivery.setPassword(subDevPassageOPC.getPassword());
                    subDevicePassageDelivery.setSecMode("None");  //安全模式：None（安全协议模式），安全策略：(None)
                    subDevicePassageDelivery.setSecPolicy("None");
                }
            } else if (subDevicePassage.getProtocol4ChildDevice().equals("customize")) {
                SubDevPassageCustomize subDevPassageCustomize = (SubDevPassageCustomize) subDevicePassage.getContent();
                subDevicePassageDelivery.setCustomJson(subDevPassageCustomize.getCustomJson());
            }
            else{
                log.info("不支持的协议类型");
                continue;
            }
            serverList.add(subDevicePassageDelivery);

        }
        return serverList;
    }
}
