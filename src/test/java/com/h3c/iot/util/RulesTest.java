/*
 * Unit-checks the static validators of CheckUtils, ParamsValidate and PageUtil without a Spring
 * context. Each rule is probed on both sides of its boundary. Accepted input must pass without
 * throwing, and rejected input must throw a GatewayException with code 3300, which the rejected
 * helper checks.
 */
package com.h3c.iot.util;

import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.exception.GatewayException;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RulesTest {

    /**
     * A validator that fails with any other exception type or code fails this check.
     */
    private static void rejected(ThrowingCallable call) {
        assertThatThrownBy(call).isInstanceOf(GatewayException.class).extracting("code").isEqualTo(3300);
    }

    @Test
    void serverNamesCountChineseTwiceUpTo32() {
        // Each Chinese character counts as 2 toward the 32 limit. Here 14 characters make 28, and
        // "_-a" adds 3, for 31.
        assertThatCode(() -> CheckUtils.judgeServerNameCharacters("通道".repeat(7) + "_-a")).doesNotThrowAnyException();
        // 16 characters make exactly 32 and pass, while 17 make 34 and are rejected. A space and
        // an empty name are also rejected.
        assertThatCode(() -> CheckUtils.judgeServerNameCharacters("汉".repeat(16))).doesNotThrowAnyException();
        rejected(() -> CheckUtils.judgeServerNameCharacters("汉".repeat(17)));
        rejected(() -> CheckUtils.judgeServerNameCharacters("a b"));
        rejected(() -> CheckUtils.judgeServerNameCharacters(""));
        // searchName accepts 20 Chinese characters, a weight of 40, so the 32 limit does not apply
        // to it.
        assertThat(CheckUtils.searchName("汉".repeat(20))).isTrue();
    }

    @Test
    void modbusTcpFields() {
        // 65535 passes while 65536 and -1 fail. The type must be upper-case "TCP". Each IP part
        // must be at most 255, and a three-part address is rejected.
        assertThatCode(() -> CheckUtils.judgeModbusTcpCharacters("TCP", 65535, "255.255.255.255")).doesNotThrowAnyException();
        rejected(() -> CheckUtils.judgeModbusTcpCharacters("tcp", 502, "127.0.0.1"));
        rejected(() -> CheckUtils.judgeModbusTcpCharacters("TCP", 65536, "127.0.0.1"));
        rejected(() -> CheckUtils.judgeModbusTcpCharacters("TCP", -1, "127.0.0.1"));
        rejected(() -> CheckUtils.judgeModbusTcpCharacters("TCP", 502, "256.0.0.1"));
        rejected(() -> CheckUtils.judgeModbusTcpCharacters("TCP", 502, "01.2.3"));
    }

    @Test
    void modbusRtuFields() {
        // Data bits 5 passes while 4 and 9 fail. Stop bits "1.5" passes but "2.0" fails, so the
        // text form matters. The baud rate 9601 is refused. Parity must be given as one of the
        // Chinese labels, so English "none" fails. The serial port may contain '/', '.' and '-'
        // but must not contain a space or be empty.
        assertThatCode(() -> CheckUtils.judgeModbusRtuCharacters("115200", 5, "1.5", "偶校验", "/dev/tty.USB-0"))
                .doesNotThrowAnyException();
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9601", 8, "1", "无校验", "COM1"));
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9600", 9, "1", "无校验", "COM1"));
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9600", 4, "1", "无校验", "COM1"));
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9600", 8, "2.0", "无校验", "COM1"));
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9600", 8, "1", "none", "COM1"));
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9600", 8, "1", "无校验", "COM 1"));
        rejected(() -> CheckUtils.judgeModbusRtuCharacters("9600", 8, "1", "无校验", ""));
    }

    @Test
    void opcFields() {
        // The URL must be 1 to 1024 characters long. The timeout must be a whole number from above
        // 0 up to 86400. The user name and password may be empty, but a space in the user name, or
        // 17 Chinese characters in the password, is rejected.
        assertThatCode(() -> CheckUtils.judgeOpcCharacters("opc.tcp://plc:4840", "86400", "", "")).doesNotThrowAnyException();
        rejected(() -> CheckUtils.judgeOpcCharacters("", "10", "u", "p"));
        rejected(() -> CheckUtils.judgeOpcCharacters("u".repeat(1025), "10", "u", "p"));
        rejected(() -> CheckUtils.judgeOpcCharacters("opc", "0", "u", "p"));
        rejected(() -> CheckUtils.judgeOpcCharacters("opc", "86400.5", "u", "p"));
        rejected(() -> CheckUtils.judgeOpcCharacters("opc", "10", "u s", "p"));
        rejected(() -> CheckUtils.judgeOpcCharacters("opc", "10", "u", "密".repeat(17)));
    }

    @Test
    void modelFieldsAndNames() {
        // Allowed lengths depend on the id type, and for SN also on the third argument: 20 passes
        // with "16", but 5 fails with "8".
        assertThat(ParamsValidate.regexGatewayIdType("SN", 20, "16")).isTrue();
        assertThat(ParamsValidate.regexGatewayIdType("SN", 21, "16")).isFalse();
        assertThat(ParamsValidate.regexGatewayIdType("SN", 5, "8")).isFalse();
        assertThat(ParamsValidate.regexGatewayIdType("IMEI", 15, null)).isTrue();
        assertThat(ParamsValidate.regexGatewayIdType("MAC", 8, null)).isFalse();
        assertThat(ParamsValidate.regexGatewayIdType("IPv6", 16, null)).isTrue();
        assertThat(ParamsValidate.regexGatewayIdType("DEVEUI", 8, null)).isTrue();
        assertThat(ParamsValidate.regexGatewayIdType("UUID", 8, null)).isFalse();
        // The gateway name uses the same weight: 16 Chinese characters make 32 and pass, and one
        // more letter makes 33 and fails.
        assertThatCode(() -> ParamsValidate.regexName("网关".repeat(8))).doesNotThrowAnyException();
        rejected(() -> ParamsValidate.regexName("网关".repeat(8) + "a"));
        // Each of these values lies outside the set that its validator accepts.
        rejected(() -> ParamsValidate.accessType("wifi"));
        rejected(() -> ParamsValidate.dataFormat("h3c-standard"));
        rejected(() -> ParamsValidate.authMethod("token"));
        rejected(() -> ParamsValidate.authLevel("group"));
        rejected(() -> ParamsValidate.protocolType("CoAP"));
    }

    /**
     * The server name is set only when a server id is given, and custom is always "{}", so each
     * check below isolates one field.
     */
    private static SubDevice device(String protocol, String serverId, Integer slaveId, String displayNamePath) {
        SubDevice device = new SubDevice();
        device.setProtocol4ChildDevice(protocol);
        device.setServerId(serverId);
        device.setServerName(serverId == null ? null : "n");
        device.setSlaveId(slaveId);
        device.setDisplayNamePath(displayNamePath);
        device.setCustom("{}");
        return device;
    }

    @Test
    void protocol4ChildDeviceKeepsOnlyItsOwnFields() {
        // protocol4ChildDevice nulls the fields that do not belong to the protocol. Modbus drops
        // the display path and custom, opcua drops slaveId and custom, and customize keeps only
        // custom.
        SubDevice modbus = ParamsValidate.protocol4ChildDevice(device("Modbus-RTU", "s", 1, "path"));
        assertThat(modbus.getDisplayNamePath()).isNull();
        assertThat(modbus.getCustom()).isNull();
        SubDevice opc = ParamsValidate.protocol4ChildDevice(device("opcua", "s", 1, "path"));
        assertThat(opc.getSlaveId()).isNull();
        assertThat(opc.getCustom()).isNull();
        SubDevice custom = ParamsValidate.protocol4ChildDevice(device("customize", null, 1, "path"));
        assertThat(custom.getCustom()).isEqualTo("{}");
        assertThat(custom.getSlaveId()).isNull();
        // Modbus without a slaveId is rejected, and so is opcua without a server. "OPCUA" is
        // rejected as well, so protocol names are matched case-sensitively.
        rejected(() -> ParamsValidate.protocol4ChildDevice(device("Modbus-TCP", "s", null, null)));
        rejected(() -> ParamsValidate.protocol4ChildDevice(device("opcua", null, null, "path")));
        rejected(() -> ParamsValidate.protocol4ChildDevice(device("OPCUA", "s", null, "path")));
    }

    @Test
    void pageNumHelpClampsToLastPage() {
        // The arguments are total, page size and page number. 25 rows in pages of 10 make 3 pages,
        // so page 5 is clamped to 3. 20 rows make 2 pages, and page 2 is kept. With no rows the
        // result is page 1.
        assertThat(PageUtil.pageNumHelp(25L, 10, 5)).isEqualTo(3);
        assertThat(PageUtil.pageNumHelp(20L, 10, 5)).isEqualTo(2);
        assertThat(PageUtil.pageNumHelp(20L, 10, 2)).isEqualTo(2);
        assertThat(PageUtil.pageNumHelp(0L, 10, 4)).isEqualTo(1);
        // A page size of 0 or a page number of 0 is rejected with 3300.
        rejected(() -> PageUtil.pageNumHelp(5L, 0, 1));
        rejected(() -> PageUtil.pageNumHelp(5L, 10, 0));
    }
}
