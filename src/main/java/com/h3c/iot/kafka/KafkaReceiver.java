/*
 * Consumes Kafka events for terminals, gateways and scenes, and mirrors each one into the
 * sub-device, gateway and gateway-passage repositories. Each listener parses the record value as a
 * JSON object, checks the keys it needs, and then looks up existing records. Adds are therefore
 * skipped when the device or gateway already exists, and deletes act only on records that are
 * found. Gateway deletion is the one path that also publishes a RabbitMQ message; it reports the
 * gateway's online sub-devices as offline before their gateway links are cleared. The listeners
 * share no state beyond the injected repositories.
 */
package com.h3c.iot.kafka;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.dto.GatewayQueue;
import com.h3c.iot.dto.KafkaAddTerminal;
import com.h3c.iot.dto.KafkaDelTerminal;
import com.h3c.iot.entity.GatewayInfo;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.repository.GatewayInfoRepository;
import com.h3c.iot.repository.SubDevPassageRepository;
import com.h3c.iot.repository.SubDeviceRepository;
import com.h3c.iot.util.RabbitUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class KafkaReceiver {
    private static final Logger log = LoggerFactory.getLogger(KafkaReceiver.class);

    private final GatewayInfoRepository gatewayInfoRepository;

    private final SubDeviceRepository subDeviceRepository;

    private final SubDevPassageRepository subDevPassageRepository;

    private final RabbitUtil rabbitUtil;
    /**
     * All collaborators arrive through the constructor so the fields can stay final.
     */
    @Autowired
    public KafkaReceiver(GatewayInfoRepository gatewayInfoRepository, SubDeviceRepository subDeviceRepository,
                         SubDevPassageRepository subDevPassageRepository, RabbitUtil rabbitUtil) {
        this.gatewayInfoRepository = gatewayInfoRepository;
        this.subDeviceRepository = subDeviceRepository;
        this.subDevPassageRepository = subDevPassageRepository;
        this.rabbitUtil = rabbitUtil;
    }

    /**
     * iotterminalmgr2delTerminal
     */
    @KafkaListener(topics = "iotterminalmgr2delTerminal")
    public void deleteTerminal(ConsumerRecord<String, String> record) {
        JSONObject data = JSONObject.parseObject(record.value());
        // Only terminals whose accessType contains the substring MQTT are handled; a value of
        // "MQTT" passes and "HTTP" is ignored. tmnOIDIndex must be present, but the lookup and
        // delete key only on productKey plus tmnDevSN.
        if (data.containsKey("tmnOIDIndex") && data.containsKey("productKey") && data.containsKey("tmnDevSN") && data.containsKey("accessType") && data.getString("accessType").contains("MQTT")) {
            KafkaDelTerminal kafkaDelTerminal = new KafkaDelTerminal(data.getString("tmnOIDIndex"), data.getString("productKey"), data.getString("tmnDevSN"));
            //查询是否存在
            SubDevice subDevice = subDeviceRepository.findByProductKeyAndDeviceId
                    (kafkaDelTerminal.getProductKey(), kafkaDelTerminal.getTmnDevSN());
            // The existence check makes repeated delete events harmless: a second record for the
            // same device finds nothing and logs nothing.
            if (subDevice != null) {
                subDeviceRepository.deleteByProductKeyAndDeviceId(kafkaDelTerminal.getProductKey(), kafkaDelTerminal.getTmnDevSN());
                log.info("删除终端成功" + data);
            }
        }
    }

    /**
     * iotterminalmgr2updateTerminal
     */
    @KafkaListener(topics = "iotterminalmgr2updateTerminal")
    public void updateTerminal(ConsumerRecord<String, String> record) {
        log.info("终端修改名字" + record.value());
        JSONObject data = JSONObject.parseObject(record.value());
        if (data.containsKey("tmnOIDIndex") && data.containsKey("tmnName")) {
            // Renames are keyed only by tmnOIDIndex and, unlike add and delete, are not limited to
            // MQTT terminals; an unknown index is silently ignored.
            SubDevice subDevice = subDeviceRepository.findByTmnOIDIndex(data.getString("tmnOIDIndex"));
            if (null != subDevice) {
                subDevice.setDeviceName(data.getString("tmnName"));
                // save writes back the whole loaded entity, with only the name changed.
                subDeviceRepository.save(subDevice);
            }
        }
    }

    /**
     * iotterminalmgr2addTerminal
     */
    @KafkaListener(topics = "iotterminalmgr2addTerminal")
    public void addTerminal(ConsumerRecord<String, String> record) {
        JSONObject data = JSONObject.parseObject(record.value());
        // All eight keys must be present and accessType must contain MQTT; linkType is not
        // required, and when it is absent the protocol stays unset.
        if (data.containsKey("tmnName") && data.containsKey("tmnType") && data.containsKey("tmnOIDIndex") &&
                data.containsKey("productKey") && data.containsKey("tmnDevSN") && data.containsKey("accessType")
                && data.containsKey("sceneID") && data.containsKey("subDevice") && data.getString("accessType").contains("MQTT")) {
            KafkaAddTerminal kafkaAddTerminal = new KafkaAddTerminal(data.getString("tmnOIDIndex"), data.getString("tmnDevSN"),
                    data.getString("productKey"), data.getString("sceneID"));
            // This lookup drops duplicate add events for the same productKey and device serial, so
            // a repeated event does not insert a second record.
            SubDevice subDevice = subDeviceRepository.findByProductKeyAndDeviceId(kafkaAddTerminal.getProductKey(), kafkaAddTerminal.getTmnDevSN());
            if (subDevice == null) {
                log.info("添加子设备收到kafka消息：" + kafkaAddTerminal);
                subDevice = new SubDevice();
                // A protocol is set only when subDevice is exactly "sub". The four checks are
                // independent, but at most one linkType value can match.
                if( data.getString("subDevice").equals("sub")) {
                    if ("Modbus-TCP".equals(data.getString("linkType"))) {
                        subDevice.setProtocol4ChildDevice("Modbus-TCP"); //modbus
                    }
                }
                if( data.getString("subDevice").equals("sub")) {
                    if ("Modbus-RTU".equals(data.getString("linkType"))) {
                        subDevice.setProtocol4ChildDevice("Modbus-RTU");
                    }
                }
                if( data.getString("subDevice").equals("sub")) {
                    if ("opcua".equals(data.getString("linkType"))) {
                        subDevice.setProtocol4ChildDevice("opcua");
                    }
                }
                if( data.getString("subDevice").equals("sub")) {
                    if ("selfdefine".equals(data.getString("linkType"))) {
                        // The selfdefine link type is stored as customize; delGateway maps it back
                        // when reporting.
                        subDevice.setProtocol4ChildDevice("customize");
                    }
                }

                subDevice.setDeviceType(data.getString("tmnType"));
                subDevice.setDeviceName(data.getString("tmnName"));
                subDevice.setTmnOIDIndex(data.getString("tmnOIDIndex"));
                subDevice.setProductKey(kafkaAddTerminal.getProductKey());
                subDevice.setDeviceId(kafkaAddTerminal.getTmnDevSN());
                subDevice.setShopId(kafkaAddTerminal.getSceneID());
                // New sub-devices start offline, with no gateway fields set.
                subDevice.setState(false);
                // insert is used because the lookup above found no record for this productKey and
                // device id.
                subDeviceRepository.insert(subDevice);
            }
        }
    }

    /**
     * addGatewayDevice
     */
    @KafkaListener(topics = "addGatewayDevice")
    public void addGateway(ConsumerRecord<String, String> record) {
        log.info("添加网关record:" + record.value());
        JSONObject data = JSONObject.parseObject(record.value());
        // There is no key check here. A missing shopId, gwProductKey or devSn becomes null and is
        // passed on as is.
        GatewayQueue gatewayQueue = new GatewayQueue(data.getString("shopId"), data.getString("gwProductKey"),
                data.getString("devSn"));
        GatewayInfo gatewayInfo = gatewayInfoRepository.findByGwProductKeyAndGwDeviceId
                (gatewayQueue.getGwProductKey(), gatewayQueue.getDevSn());
        // Gateways are keyed by gwProductKey plus devSn. An existing record is left untouched even
        // if the event carries a different shopId.
        if (gatewayInfo == null) {
            gatewayInfo = new GatewayInfo();
            gatewayInfo.setGwProductKey(gatewayQueue.getGwProductKey());
            gatewayInfo.setGwDeviceId(gatewayQueue.getDevSn());
            gatewayInfo.setScenarioId(gatewayQueue.getShopId());
            gatewayInfoRepository.insert(gatewayInfo);
        }
    }

    /**
     * delGatewayDevice
     */
    @KafkaListener(topics = "delGatewayDevice")
    public void delGateway(ConsumerRecord<String, String> record) {
        log.info("删除网关record:" + record.value());
        JSONObject data = JSONObject.parseObject(record.value());
        GatewayQueue gatewayQueue = new GatewayQueue(data.getString("shopId"), data.getString("gwProductKey"),
                data.getString("devSn"));
        GatewayInfo gatewayInfo = gatewayInfoRepository.findByGwProductKeyAndGwDeviceId
                (gatewayQueue.getGwProductKey(), gatewayQueue.getDevSn());
        // Teardown runs in this order: notify about online sub-devices, detach all sub-devices,
        // delete passages, then delete the gateway record. An unknown gateway skips all of these
        // steps.
        if (gatewayInfo != null) {
            //把下面的在线的子设备rabbitmq消息发了
            List<SubDevice> subDeviceonlineList = subDeviceRepository.findByGwProductKeyAndGwDeviceIdAndState(gatewayQueue.getGwProductKey(),
                    gatewayQueue.getDevSn(), true);
            if (subDeviceonlineList != null && subDeviceonlineList.size() > 0) {
                //rabbitmq发动从网关下面删除在线的子设备
                JSONObject mqMessage = new JSONObject();
                // The resulting message has the shape
                // {"extType":"terminalState","body":{"state":"offline","tmnList":[{"tmnDevSN":..,"productKey":..,"linkType":..},
                // ...]}}.
                mqMessage.put("extType", "terminalState");

                JSONObject mqbody = new JSONObject();
                mqbody.put("state", "offline");

                List<JSONObject> tmnList = new ArrayList<>();
                for (SubDevice subDevice : subDeviceonlineList) {
                    JSONObject tmn = new JSONObject();
                    tmn.put("tmnDevSN", subDevice.getDeviceId());
                    tmn.put("productKey", subDevice.getProductKey());
                    String linkType = subDevice.getProtocol4ChildDevice();
                    // This reverses the selfdefine-to-customize mapping from addTerminal, so the
                    // receiver sees the original linkType name. Other protocol values, including
                    // null, pass through unchanged.
                    if ("customize".equals(linkType)) {
                        linkType = "selfdefine";
                    }
                    tmn.put("linkType", linkType);
                    tmnList.add(tmn);
                }
                mqbody.put("tmnList", tmnList);
                mqMessage.put("body", mqbody);
                //发送消息到设备接入服务上
                RabbitUtil.send("ex_direct", "iotsdkservermgr/gateway-deletesub", mqMessage);
                log.info("删除网关时下面的在线子设备rabbitmq消息发送给sdk了" + mqMessage);

            }
            //把子设备的网关id去掉
            List<SubDevice> subDeviceList = subDeviceRepository.findByGwProductKeyAndGwDeviceId(gatewayQueue.getGwProductKey(),
                    gatewayQueue.getDevSn());
            if (subDeviceList != null && subDeviceList.size() > 0) {
                // Sub-devices are kept but detached: gateway keys, custom data, slave id, server
                // name and id, and display path are cleared, and state is forced offline. All of
                // them are then written back in one saveAll.
                for (SubDevice subDevice : subDeviceList) {
                    subDevice.setGwDeviceId(null);
                    subDevice.setGwProductKey(null);
                    subDevice.setCustom(null);
                    subDevice.setSlaveId(null);
                    subDevice.setServerName(null);
                    subDevice.setDisplayNamePath(null);
                    subDevice.setServerId(null);
                    subDevice.setState(false);
                }
                subDeviceRepository.saveAll(subDeviceList);
            }
            //删除掉网关所有的通道
            subDevPassageRepository.deleteByGwProductKeyAndGwDeviceId(gatewayQueue.getGwProductKey(),
                    gatewayQueue.getDevSn());
            //删除网关
            gatewayInfoRepository.delete(gatewayInfo);
        }
    }

    /**场景删除时，删除该场景下的网关通道、网关和终端**/
    @KafkaListener(topics = "delshopid")
    public void deleteShop(ConsumerRecord<String, String> record){
        JSONObject jsonObject = JSONObject.parseObject(record.value());
        // A record without shopId is ignored.
        if (jsonObject.containsKey("shopId")) {
            String scenarioId = jsonObject.getString("shopId");
            List<GatewayInfo> gatewayInfoList = gatewayInfoRepository.findByScenarioId(scenarioId);
            // When the scene has no gateways nothing is deleted, including its sub-devices,
            // because the sub-device delete sits inside this branch.
            if (!gatewayInfoList.isEmpty()) {
                for(GatewayInfo gatewayInfo : gatewayInfoList){
                    // Passages are deleted per gateway first, because they are keyed by gateway
                    // product key and device id, and those keys come from the gateway records
                    // deleted on the next line.
                    subDevPassageRepository.deleteByGwProductKeyAndGwDeviceId(gatewayInfo.getGwProductKey(), gatewayInfo.getGwDeviceId());
                }
                gatewayInfoRepository.deleteByScenarioId(scenarioId);
                // Sub-devices are removed by scene id, whichever gateway they belonged to.
                subDeviceRepository.deleteByShopId(scenarioId);
                log.info("删除场景成功");
            }
        }
    }

}
