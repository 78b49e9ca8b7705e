/*
 * Exercises SubDevicePassageController, which creates, renames, deletes, pages and matches
 * passages kept per gateway under a server id and server name. Results are read back through
 * subDevPassageRepository and subDeviceRepository. Requests are fastjson-parsed single-quoted JSON
 * whose content part is raw JSON text, and the stored content class follows protocol4ChildDevice.
 * Failures are compared by the numeric code that errorCode reports.
 */
package com.h3c.iot;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.controller.SubDevicePassageController;
import com.h3c.iot.entity.SubDevPassageCustomize;
import com.h3c.iot.entity.SubDevPassageModbus;
import com.h3c.iot.entity.SubDevPassageOPC;
import com.h3c.iot.entity.SubDevicePassage;
import com.h3c.iot.util.PageHelperResult;
import com.h3c.iot.vo.DisplaySubDevicePassageParam;
import com.h3c.iot.vo.RelatedSubDevPassageParam;
import com.h3c.iot.vo.SubDevicePassageEditGet;
import com.h3c.iot.vo.SubDevicePassageGet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class SubDevicePassageJobsTest extends JobsTestBase {

    @Autowired
    private SubDevicePassageController controller;

    /**
     * The content is spliced in unquoted, so callers pass JSON object text. Every request targets
     * shop s1 and gateway gk/gd.
     */
    private static SubDevicePassageGet add(String protocol4ChildDevice, String serverName, String content) {
        return JSONObject.parseObject("{'shopId':'s1','gwProductKey':'gk','gwDeviceId':'gd','protocol4ChildDevice':'"
                + protocol4ChildDevice + "','serverName':'" + serverName + "','content':" + content + "}", SubDevicePassageGet.class);
    }

    /**
     * Edits always send modbus RTU settings, so editing a TCP passage also replaces its content.
     */
    private static SubDevicePassageEditGet edit(String serverId, String serverName) {
        return JSONObject.parseObject("{'serverId':'" + serverId + "','gwProductKey':'gk','gwDeviceId':'gd',"
                + "'protocol4ChildDevice':'modbus','serverName':'" + serverName + "','content':"
                + JSONObject.toJSONString(modbus("RTU")) + "}", SubDevicePassageEditGet.class);
    }

    /**
     * The lookup is by name and returns one passage. passageErrors shows that a duplicate name on
     * a gateway is refused with 1100.
     */
    private SubDevicePassage stored(String serverName) {
        return subDevPassageRepository.findByGwProductKeyAndGwDeviceIdAndServerName("gk", "gd", serverName);
    }

    @Test
    void addSubDevicePassage_storesEachProtocolsCheckedContent() {
        controller.addSubDevicePassage(add("modbus", "tcp-1", JSONObject.toJSONString(modbus("TCP"))));
        // The OPC timeout is sent as the string "30" and is read back as a string.
        controller.addSubDevicePassage(add("opcua", "opc-1", "{'url':'opc.tcp://plc:4840','timeout':'30','userName':'u','password':'p'}"));
        controller.addSubDevicePassage(add("customize", "own-1", "{'customJson':{'rate':5}}"));

        assertThat(((SubDevPassageModbus) stored("tcp-1").getContent()).getPort()).isEqualTo(502);
        assertThat(((SubDevPassageOPC) stored("opc-1").getContent()).getTimeout()).isEqualTo("30");
        assertThat(((SubDevPassageCustomize) stored("own-1").getContent()).getCustomJson().getIntValue("rate")).isEqualTo(5);
        // The request has no serverId, so the add must generate one.
        assertThat(stored("tcp-1").getServerId()).isNotBlank();
    }

    @Test
    void editSubDevicePassage_renamesPassageAndItsSubDevices() {
        // The passage helper stores sid under a different name, and d1 is bound to sid, so the
        // rename has to reach the sub-device too.
        passage("gk", "gd", "modbus", "sid", modbus("TCP"));
        bind(terminal("pk", "d1", "Modbus-TCP"), "gk", "gd", "sid");

        controller.editSubDevicePassage(edit("sid", "renamed"));

        assertThat(stored("renamed").getContent()).isInstanceOf(SubDevPassageModbus.class);
        // One row after the edit shows the rename updates the passage in place instead of adding a
        // new one.
        assertThat(subDevPassageRepository.count()).isEqualTo(1);
        assertThat(subDeviceRepository.findByProductKeyAndDeviceId("pk", "d1").getServerName()).isEqualTo("renamed");
    }

    @Test
    void delSubDevicePassage_deletesPassageWithoutSubDevices() {
        // No sub-device is bound to sid, so the delete is allowed. Compare a1 in passageErrors,
        // which has d1 bound and gives 3300.
        passage("gk", "gd", "opcua", "sid", new SubDevPassageOPC());

        controller.delSubDevicePassage("gk", "gd", "sid");

        assertThat(subDevPassageRepository.count()).isZero();
    }

    @Test
    void displaySubDevicePassage_pagesPassagesWithSubDeviceCounts() {
        passage("gk", "gd", "modbus", "a1", modbus("TCP"));
        passage("gk", "gd", "modbus", "b2", modbus("RTU"));
        passage("gk", "gd", "opcua", "c3", new SubDevPassageOPC());
        bind(terminal("pk", "d1", "Modbus-TCP"), "gk", "gd", "a1");
        DisplaySubDevicePassageParam param = JSONObject.parseObject(
                "{'gwProductKey':'gk','gwDeviceId':'gd','protocol4ChildDevice':'modbus','pageNum':1,'pageSize':10}",
                DisplaySubDevicePassageParam.class);

        // c3 is opcua, so the modbus filter yields a1 and b2, a total of 2.
        PageHelperResult all = controller.displaySubDevicePassage(param);
        // passageErrors shows the helper names a1 "name-a1", so this upper-case keyword is
        // expected to match it and skip b2. d1 gives a1 a subDeviceNum of 1, held as a long.
        param.setServerName("NAME-A");
        PageHelperResult filtered = controller.displaySubDevicePassage(param);

        assertThat(all.getTotalCount()).isEqualTo(2);
        assertThat(filtered.getList()).extracting("serverId", "subDeviceNum").containsExactly(tuple("a1", 1L));
    }

    @Test
    void relatedSubDevicePassage_picksPassagesOfTheTransport() {
        passage("gk", "gd", "modbus", "a1", modbus("TCP"));
        passage("gk", "gd", "modbus", "b2", modbus("RTU"));
        passage("gk", "gd", "opcua", "c3", new SubDevPassageOPC());
        RelatedSubDevPassageParam param = new RelatedSubDevPassageParam();
        param.setGwProductKey("gk");
        param.setGwDeviceId("gd");

        // The transport part of the protocol picks the passage: Modbus-RTU matches only the RTU
        // passage b2, not TCP a1, and opcua matches c3.
        param.setProtocol4ChildDevice("Modbus-RTU");
        JSONObject rtu = controller.relatedSubDevicePassage(param);
        param.setProtocol4ChildDevice("opcua");
        JSONObject opc = controller.relatedSubDevicePassage(param);

        assertThat(rtu.getJSONArray("list")).extracting("serverId").containsExactly("b2");
        assertThat(opc.getJSONArray("list")).extracting("serverId").containsExactly("c3");
    }

    @Test
    void passageErrors() {
        // Codes in order: reusing a1's name "name-a1" gives 1100; the unknown protocol lora gives
        // 3300; a customJson that is an array rather than an object gives 3300; renaming b2 to
        // a1's name gives 1100; deleting a1 while d1 is bound gives 3300; and deleting an unknown
        // server id gives 1300.
        passage("gk", "gd", "modbus", "a1", modbus("TCP"));
        passage("gk", "gd", "modbus", "b2", modbus("TCP"));
        bind(terminal("pk", "d1", "Modbus-TCP"), "gk", "gd", "a1");

        assertThat(errorCode(() -> controller.addSubDevicePassage(add("modbus", "name-a1", JSONObject.toJSONString(modbus("RTU"))))))
                .isEqualTo(1100);
        assertThat(errorCode(() -> controller.addSubDevicePassage(add("lora", "x", "{}")))).isEqualTo(3300);
        assertThat(errorCode(() -> controller.addSubDevicePassage(add("customize", "x", "{'customJson':[1]}")))).isEqualTo(3300);
        assertThat(errorCode(() -> controller.editSubDevicePassage(edit("b2", "name-a1")))).isEqualTo(1100);
        assertThat(errorCode(() -> controller.delSubDevicePassage("gk", "gd", "a1"))).isEqualTo(3300);
        assertThat(errorCode(() -> controller.delSubDevicePassage("gk", "gd", "missing"))).isEqualTo(1300);
    }
}
