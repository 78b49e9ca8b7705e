/*
 * Drives SubDeviceController end to end against the repositories inherited from JobsTestBase. Each
 * test seeds gateways, passages and terminals through base-class helpers, calls one controller
 * method, then reads the outcome back through subDeviceRepository, the returned page or a captured
 * message. Requests are built by parsing single-quoted JSON text with fastjson, so fields bind by
 * name. Failures are checked only by the numeric code that errorCode reports for the call.
 */
package com.h3c.iot;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.controller.SubDeviceController;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.util.PageHelperResult;
import com.h3c.iot.vo.SubDeviceGet;
import com.h3c.iot.vo.SubDevicePost;
import com.h3c.iot.vo.SubDevicePut;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class SubDeviceJobsTest extends JobsTestBase {

    @Autowired
    private SubDeviceController controller;

    /**
     * Every add request targets gateway gk/gd, product pk, passage sid and slave id 3, and names
     * the device "dev-" plus its id.
     */
    private static SubDevicePost post(String deviceId, String protocol4ChildDevice) {
        // The ids are spliced into the JSON text unescaped, so they must not contain a single
        // quote.
        return JSONObject.parseObject("{'gwProductKey':'gk','gwDeviceId':'gd','productKey':'pk','deviceId':'" + deviceId
                + "','deviceName':'dev-" + deviceId + "','deviceType':'sensor','protocol4ChildDevice':'" + protocol4ChildDevice
                + "','serverId':'sid','serverName':'name-sid','slaveId':3}", SubDevicePost.class);
    }

    private static SubDeviceGet get(String deviceName) {
        // A null name is written as a JSON null, so the request carries no keyword. Page 1 of size
        // 10 holds every row these tests seed.
        return JSONObject.parseObject("{'gwProductKey':'gk','gwDeviceId':'gd','pageNum':1,'pageSize':10,'deviceName':"
                + (deviceName == null ? "null" : "'" + deviceName + "'") + "}", SubDeviceGet.class);
    }

    @Test
    void addSubDevice_bindsKnownTerminalOnPassage() {
        // The gateway, a TCP modbus passage sid on it, and an unbound terminal whose protocol
        // matches the request are all needed; addSubDeviceErrors drops each in turn.
        gateway("gk", "gd", "s1");
        passage("gk", "gd", "modbus", "sid", modbus("TCP"));
        terminal("pk", "d1", "Modbus-TCP");

        controller.addSubDevice(post("d1", "Modbus-TCP"));

        SubDevice bound = subDeviceRepository.findByProductKeyAndDeviceId("pk", "d1");
        assertThat(bound.getGwDeviceId()).isEqualTo("gd");
        assertThat(bound.getSlaveId()).isEqualTo(3);
        assertThat(bound.getTmnOIDIndex()).isEqualTo("oid-d1");
        // A count of 1 shows the add binds the existing terminal row in place rather than
        // inserting a second one.
        assertThat(subDeviceRepository.count()).isEqualTo(1);
    }

    @Test
    void showSubDeviceList_pagesGatewaysSubDevicesByKeyword() {
        bind(terminal("pk", "d1", "opcua"), "gk", "gd", "sid");
        bind(terminal("pk", "x2", "opcua"), "gk", "gd", "sid");
        // d3 stays unbound, so the total of 2 below shows the list holds only the gateway's bound
        // devices.
        terminal("pk", "d3", "opcua");

        PageHelperResult all = controller.showSubDeviceList(get(null));
        // The upper-case keyword is expected to select d1 and exclude x2.
        PageHelperResult filtered = controller.showSubDeviceList(get("DEV-D"));

        assertThat(all.getTotalCount()).isEqualTo(2);
        assertThat(filtered.getList()).extracting("deviceId").containsExactly("d1");
    }

    @Test
    void getSubDeviceCount_countsGatewaysSubDevices() {
        gateway("gk", "gd", "s1");
        // Gateway "empty" exists but has nothing bound, so its count is 0. Gateway "other" is
        // never created, so it gives 1300 rather than 0.
        gateway("gk", "empty", "s1");
        bind(terminal("pk", "d1", "opcua"), "gk", "gd", "sid");
        bind(terminal("pk", "d2", "opcua"), "gk", "gd", "sid");
        terminal("pk", "d3", "opcua");

        assertThat(controller.getSubDeviceCount("gk", "gd")).isEqualTo(2);
        assertThat(controller.getSubDeviceCount("gk", "empty")).isZero();
        assertThat(errorCode(() -> controller.getSubDeviceCount("gk", "other"))).isEqualTo(1300);
    }

    @Test
    void updateSubDevice_changesPassageSettingsByProtocol() {
        bind(terminal("pk", "d1", "opcua"), "gk", "gd", "sid");
        bind(terminal("pk", "d2", "customize"), "gk", "gd", "sid");
        // Passage s2 is never seeded, yet the update is still expected to store its name.
        SubDevicePut opc = JSONObject.parseObject("{'productKey':'pk','deviceId':'d1','protocol4ChildDevice':'opcua',"
                + "'serverId':'s2','serverName':'n2','displayNamePath':'a/b'}", SubDevicePut.class);
        // The custom field holds malformed JSON text, which the update rejects with 3300.
        SubDevicePut custom = JSONObject.parseObject("{'productKey':'pk','deviceId':'d2','protocol4ChildDevice':'customize',"
                + "'custom':'{bad'}", SubDevicePut.class);

        controller.updateSubDevice(opc);

        SubDevice updated = subDeviceRepository.findByProductKeyAndDeviceId("pk", "d1");
        assertThat(updated.getDisplayNamePath()).isEqualTo("a/b");
        assertThat(updated.getServerName()).isEqualTo("n2");
        assertThat(errorCode(() -> controller.updateSubDevice(custom))).isEqualTo(3300);
    }

    @Test
    void deleteSubDevice_unbindsAndSendsOfflineList() {
        // Listening starts before the delete so the offline message it sends can be received.
        String offline = listenOnExDirect("iotsdkservermgr/gateway-deletesub");
        SubDevice device = bind(terminal("pk", "d1", "customize"), "gk", "gd", "sid");

        // The unknown id is expected not to make the call fail, while the known one is still
        // unbound.
        controller.deleteSubDevice(new String[]{device.getId(), "unknown-id"});

        // The row survives with its gateway cleared, so deleting a sub-device unbinds the terminal
        // rather than removing it.
        assertThat(subDeviceRepository.findByProductKeyAndDeviceId("pk", "d1").getGwDeviceId()).isNull();
        JSONObject tmn = receive(offline).getJSONObject("body").getJSONArray("tmnList").getJSONObject(0);
        assertThat(tmn.getString("tmnDevSN")).isEqualTo("d1");
        assertThat(tmn.getString("linkType")).isEqualTo("selfdefine");
    }

    @Test
    void addSubDeviceErrors() {
        // Cases in order: gateway "missing" gives 1300; an unknown terminal gives 1300; d2 already
        // bound to gk2/gd2 gives 1200; a Modbus-RTU request for the TCP terminal d1 gives 1200;
        // and an opcua add without displayNamePath gives 3300.
        gateway("gk", "gd", "s1");
        terminal("pk", "d1", "Modbus-TCP");
        bind(terminal("pk", "d2", "Modbus-TCP"), "gk2", "gd2", "sid");
        terminal("pk", "d3", "opcua");
        SubDevicePost otherGateway = post("d1", "Modbus-TCP");
        otherGateway.setGwDeviceId("missing");
        SubDevicePost opcWithoutPath = post("d3", "opcua");

        assertThat(errorCode(() -> controller.addSubDevice(otherGateway))).isEqualTo(1300);
        assertThat(errorCode(() -> controller.addSubDevice(post("unknown", "Modbus-TCP")))).isEqualTo(1300);
        assertThat(errorCode(() -> controller.addSubDevice(post("d2", "Modbus-TCP")))).isEqualTo(1200);
        assertThat(errorCode(() -> controller.addSubDevice(post("d1", "Modbus-RTU")))).isEqualTo(1200);
        // Gateway, terminal and protocol all match here, but no passage sid was seeded, so this
        // 1300 comes from the missing passage.
        assertThat(errorCode(() -> controller.addSubDevice(post("d1", "Modbus-TCP")))).isEqualTo(1300);
        assertThat(errorCode(() -> controller.addSubDevice(opcWithoutPath))).isEqualTo(3300);
    }
}
