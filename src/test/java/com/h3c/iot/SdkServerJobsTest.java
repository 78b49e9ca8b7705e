package com.h3c.iot;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.controller.SubDeviceController;
import com.h3c.iot.entity.SubDevPassageOPC;
import com.h3c.iot.entity.SubDevice;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ChannelListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class SdkServerJobsTest extends JobsTestBase {
    private static final String TOPO = "iotsdkservermgr_topo/manage";

    @Autowired
    private SubDeviceController subDeviceController;
    @Autowired
    private CachingConnectionFactory connectionFactory;

    private JSONObject topo(String action, String params) {
        String replies = listenOnExDirect(TOPO + "_reply");
        sendToExDirect(TOPO, "{\"gwProductKey\":\"gk\",\"gwDeviceId\":\"gd\",\"topo_action\":\"" + action
                + "\",\"params\":" + params + "}", null);
        return receive(replies);
    }

    private SubDevice device(String deviceId) {
        return subDeviceRepository.findByProductKeyAndDeviceId("pk", deviceId);
    }

    @Test
    void topoAdd_bindsReportedSubDevicesAndReplies() {
        terminal("pk", "d1", "opcua");

        JSONObject reply = topo("add", "[{\"productKey\":\"pk\",\"deviceId\":\"d1\",\"timestamp\":1,\"clientId\":\"pk&d1\"}]");

        assertThat(reply.getIntValue("code")).isEqualTo(200);
        assertThat(device("d1").getGwDeviceId()).isEqualTo("gd");
    }

    @Test
    void topoAddErrors() {
        terminal("pk", "d1", "opcua");

        assertThat(topo("add", "[{\"productKey\":\"pk\",\"deviceId\":\"d1\",\"timestamp\":1}]").getIntValue("code")).isEqualTo(1101);
        assertThat(topo("add", "[{\"productKey\":\"pk\",\"deviceId\":\"d1\",\"timestamp\":1,\"clientId\":\"pk&d2\"}]")
                .getIntValue("code")).isEqualTo(1101);
        assertThat(topo("add", "[{\"productKey\":\"gk\",\"deviceId\":\"gd\",\"timestamp\":1,\"clientId\":\"gk&gd\"}]")
                .getIntValue("code")).isEqualTo(1102);
        assertThat(device("d1").getGwDeviceId()).isNull();
    }

    @Test
    void topoDelete_unbindsSubDevicesAndReplies() {
        bind(terminal("pk", "d1", "opcua"), "gk", "gd", "sid");

        JSONObject reply = topo("delete", "[{\"productKey\":\"pk\",\"deviceId\":\"d1\"}]");

        assertThat(reply.getIntValue("code")).isEqualTo(200);
        assertThat(reply.getJSONArray("params")).extracting("deviceId").containsExactly("d1");
        assertThat(device("d1").getGwDeviceId()).isNull();
        assertThat(topo("delete", "[{\"productKey\":\"pk\",\"deviceId\":\"nobody\"}]").getIntValue("code")).isEqualTo(1104);
    }

    @Test
    void topoGet_listsAllOrAskedSubDevices() {
        bind(terminal("pk", "d1", "opcua"), "gk", "gd", "sid");
        bind(terminal("pk", "d2", "opcua"), "gk", "gd", "sid");

        JSONObject all = topo("get", "[]");
        JSONObject asked = topo("get", "[{\"productKey\":\"pk\",\"deviceId\":\"d2\"}]");

        assertThat(all.getJSONArray("params")).extracting("deviceId").containsExactlyInAnyOrder("d1", "d2");
        assertThat(asked.getJSONArray("params")).extracting("deviceId").containsExactly("d2");
    }

    @Test
    void configDelivery_answersModelsPassagesAndDevicesAsJson() {
        gateway("gk", "gd", "s1");
        passage("gk", "gd", "modbus", "m1", modbus("TCP"));
        SubDevPassageOPC opc = new SubDevPassageOPC();
        opc.setUrl("opc.tcp://plc:4840");
        passage("gk", "gd", "opcua", "o1", opc);
        SubDevice device = terminal("pk", "d1", "Modbus-TCP");
        device.setSlaveId(3);
        bind(device, "gk", "gd", "m1");
        peers.expect(requestTo(PEERS + "/form/property?productKey=pk")).andRespond(withSuccess("{\"code\":0,\"data\":"
                + "[{\"productKey\":\"pk\",\"capacityTopic\":\"temp\",\"extConfig\":{\"registerAddress\":\"40001\"}}]}",
                MediaType.APPLICATION_JSON));
        String replies = replyQueue();

        sendToExDirect("iotsdkservermgr/config-delivery", "{\"gwProductKey\":\"gk\",\"gwDeviceId\":\"gd\"}", replies);

        JSONObject config = receive(replies);
        JSONObject model = config.getJSONArray("modelList").getJSONObject(0);
        assertThat(model.getJSONObject("profile").getString("productKey")).isEqualTo("pk");
        assertThat(model.getJSONArray("properties").getJSONObject(0).getString("propertyTopic")).isEqualTo("temp");
        assertThat(config.getJSONArray("serverList")).extracting("serverId").containsExactlyInAnyOrder("m1", "o1");
        JSONObject deviceConfig = config.getJSONArray("deviceList").getJSONObject(0).getJSONObject("deviceConfig");
        assertThat(deviceConfig.getString("serverId")).isEqualTo("m1");
        assertThat(deviceConfig.getIntValue("slaveId")).isEqualTo(3);
    }

    @Test
    void deviceWithoutProtocol_isLeftOutOfConfigAndUnboundByConsole() {
        gateway("gk", "gd", "s1");
        passage("gk", "gd", "modbus", "m1", modbus("TCP"));
        bind(terminal("pk", "d1", "Modbus-TCP"), "gk", "gd", "m1");
        terminal("pk", "d2", null);
        assertThat(topo("add", "[{\"productKey\":\"pk\",\"deviceId\":\"d2\",\"timestamp\":1,\"clientId\":\"pk&d2\"}]")
                .getIntValue("code")).isEqualTo(200);
        peers.expect(manyTimes(), requestTo(PEERS + "/form/property?productKey=pk"))
                .andRespond(withSuccess("{\"code\":0}", MediaType.APPLICATION_JSON));
        String replies = replyQueue();
        String offline = listenOnExDirect("iotsdkservermgr/gateway-deletesub");

        sendToExDirect("iotsdkservermgr/config-delivery", "{\"gwProductKey\":\"gk\",\"gwDeviceId\":\"gd\"}", replies);
        assertThat(receive(replies).getJSONArray("deviceList")).extracting("deviceId").containsExactly("d1");
        subDeviceController.deleteSubDevice(new String[]{device("d2").getId()});

        assertThat(device("d2").getGwDeviceId()).isNull();
        assertThat(receive(offline).getJSONObject("body").getJSONArray("tmnList")).extracting("tmnDevSN").containsExactly("d2");
    }

    @Test
    void listenerErrors_sendNoPartialConfigAndKeepTheChannelOpen() throws InterruptedException {
        List<String> channelErrors = new CopyOnWriteArrayList<>();
        connectionFactory.addChannelListener(new ChannelListener() {
            @Override
            public void onCreate(Channel channel, boolean transactional) {
            }

            @Override
            public void onShutDown(ShutdownSignalException signal) {
                if (!signal.isInitiatedByApplication()) {
                    channelErrors.add(signal.getMessage());
                }
            }
        });
        gateway("gk", "gd", "s1");
        bind(terminal("pk", "d1", "opcua"), "gk", "gd", "o1");
        peers.expect(requestTo(PEERS + "/form/property?productKey=pk")).andRespond(withServerError());
        String replies = replyQueue();

        assertThat(topo("add", "\"x\"").getIntValue("code")).isEqualTo(1101);
        assertThat(topo("delete", "\"x\"").getIntValue("code")).isEqualTo(1101);
        assertThat(topo("get", "\"x\"").getIntValue("code")).isEqualTo(1101);
        sendToExDirect("iotsdkservermgr/version-report", "{\"productKey\":\"pk\",\"deviceId\":\"d1\",\"version\":\"1.2\"}", null);
        sendToExDirect("iotsdkservermgr/config-delivery", "{\"gwProductKey\":\"gk\",\"gwDeviceId\":\"gd\"}", replies);

        assertThat(rabbitTemplate.receive(replies, 3000)).isNull();
        peers.verify();
        assertThat(channelErrors).isEmpty();
    }

    @Test
    void versionReport_storesDeviceAndGatewayVersions() throws InterruptedException {
        terminal("pk", "d1", "opcua");
        gateway("gk", "gd", "s1");

        sendToExDirect("iotsdkservermgr/version-report", "{\"terminal\":\"DEVICE\",\"productKey\":\"pk\",\"deviceId\":\"d1\",\"version\":\"1.2\"}", null);
        sendToExDirect("iotsdkservermgr/version-report", "{\"terminal\":\"GATEWAY\",\"productKey\":\"gk\",\"deviceId\":\"gd\",\"version\":\"2.0\"}", null);

        await(() -> "2.0".equals(gatewayInfoRepository.findByGwProductKeyAndGwDeviceId("gk", "gd").getVersion()));
        await(() -> "1.2".equals(device("d1").getVersion()));
    }
}
