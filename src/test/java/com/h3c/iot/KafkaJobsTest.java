package com.h3c.iot;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.entity.SubDevPassageOPC;
import com.h3c.iot.entity.SubDevice;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class KafkaJobsTest extends JobsTestBase {

    private void send(String topic, String json) {
        kafkaTemplate.send(topic, JSONObject.parseObject(json).toJSONString());
    }

    @Test
    void addTerminal_storesMqttTerminalUnbound() throws InterruptedException {
        send("iotterminalmgr2addTerminal", "{'tmnName':'t1','tmnType':'meter','tmnOIDIndex':'oid-1','productKey':'pk',"
                + "'tmnDevSN':'d1','accessType':'MQTT','sceneID':'s1','subDevice':'sub','linkType':'selfdefine'}");
        send("iotterminalmgr2addTerminal", "{'tmnName':'t2','tmnType':'meter','tmnOIDIndex':'oid-2','productKey':'pk',"
                + "'tmnDevSN':'d2','accessType':'LoRa','sceneID':'s1','subDevice':'sub','linkType':'opcua'}");
        send("iotterminalmgr2addTerminal", "{'tmnName':'t4','tmnType':'meter','tmnOIDIndex':'oid-4','productKey':'pk',"
                + "'tmnDevSN':'d4','accessType':'MQTT','sceneID':'s1','subDevice':'sub'}");
        send("iotterminalmgr2addTerminal", "{'tmnName':'t3','tmnType':'meter','tmnOIDIndex':'oid-3','productKey':'pk',"
                + "'tmnDevSN':'d3','accessType':'MQTT','sceneID':'s1','subDevice':'sub','linkType':'Modbus-RTU'}");

        await(() -> subDeviceRepository.findByProductKeyAndDeviceId("pk", "d3") != null);
        assertThat(subDeviceRepository.findByProductKeyAndDeviceId("pk", "d4").getProtocol4ChildDevice()).isNull();
        SubDevice terminal = subDeviceRepository.findByProductKeyAndDeviceId("pk", "d1");
        assertThat(terminal.getProtocol4ChildDevice()).isEqualTo("customize");
        assertThat(terminal.getShopId()).isEqualTo("s1");
        assertThat(terminal.getGwDeviceId()).isNull();
        assertThat(subDeviceRepository.findByProductKeyAndDeviceId("pk", "d2")).isNull();
    }

    @Test
    void updateTerminal_renamesTerminal() throws InterruptedException {
        terminal("pk", "d1", "opcua");

        send("iotterminalmgr2updateTerminal", "{'tmnOIDIndex':'oid-d1','tmnName':'renamed'}");

        await(() -> "renamed".equals(subDeviceRepository.findByTmnOIDIndex("oid-d1").getDeviceName()));
    }

    @Test
    void delTerminal_deletesTerminal() throws InterruptedException {
        terminal("pk", "d1", "opcua");

        send("iotterminalmgr2delTerminal", "{'tmnOIDIndex':'oid-d1','productKey':'pk','tmnDevSN':'d1','accessType':'MQTT'}");

        await(() -> subDeviceRepository.count() == 0);
    }

    @Test
    void addGatewayDevice_storesGateway() throws InterruptedException {
        send("addGatewayDevice", "{'shopId':'s1','gwProductKey':'gk','devSn':'gd'}");

        await(() -> gatewayInfoRepository.findByGwProductKeyAndGwDeviceId("gk", "gd") != null);
        assertThat(gatewayInfoRepository.findByGwProductKeyAndGwDeviceId("gk", "gd").getScenarioId()).isEqualTo("s1");
    }

    @Test
    void delGatewayDevice_sendsOnlineOfflineUnbindsAllAndDeletesPassages() throws InterruptedException {
        String offline = listenOnExDirect("iotsdkservermgr/gateway-deletesub");
        gateway("gk", "gd", "s1");
        passage("gk", "gd", "opcua", "sid", new SubDevPassageOPC());
        SubDevice online = terminal("pk", "d1", "opcua");
        online.setState(true);
        bind(online, "gk", "gd", "sid");
        bind(terminal("pk", "d2", "opcua"), "gk", "gd", "sid");

        send("delGatewayDevice", "{'shopId':'s1','gwProductKey':'gk','devSn':'gd'}");

        JSONObject tmnList = receive(offline).getJSONObject("body");
        assertThat(tmnList.getJSONArray("tmnList")).extracting("tmnDevSN").containsExactly("d1");
        await(() -> gatewayInfoRepository.count() == 0);
        assertThat(subDevPassageRepository.count()).isZero();
        assertThat(subDeviceRepository.findAll()).extracting("gwDeviceId").containsOnlyNulls();
        assertThat(subDeviceRepository.findAll()).extracting("state").containsOnly(false);
    }

    @Test
    void delshopid_deletesScenariosPassagesGatewaysAndTerminals() throws InterruptedException {
        gateway("gk", "gd", "s1");
        gateway("gk", "other", "s2");
        passage("gk", "gd", "opcua", "sid", new SubDevPassageOPC());
        terminal("pk", "d1", "opcua");

        send("delshopid", "{'shopId':'s1'}");

        await(() -> subDeviceRepository.count() == 0);
        assertThat(gatewayInfoRepository.findAll()).extracting("scenarioId").containsExactly("s2");
        assertThat(subDevPassageRepository.count()).isZero();
    }
}
