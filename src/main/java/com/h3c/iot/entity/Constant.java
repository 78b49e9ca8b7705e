/*
 * Groups string constants in nested interfaces, whose fields are implicitly public static final,
 * so callers read them as Constant.AccessType.WIFI without an instance. Only EXCHANGE_EX_DIRECT
 * sits directly on the class. All are compile-time constants, so other classes inline their values
 * and must be recompiled after one changes. Several values are non-ASCII labels, so matching
 * depends on the exact text.
 */
package com.h3c.iot.entity;

public class Constant {

    // 接入类型
    public interface AccessType {
        String WIFI = "WiFi";
        String MOBILE = "蜂窝(2G/3G/4G)";
        String ETHERNET = "以太网";
        String OTHER = "其他";
    }

    //网关ID类型
    public interface GatewayIdType {
        String DEVEUI = "DEVEUI";
        String IMEI = "IMEI";
        String MAC = "MAC";
        String SN = "SN";
        String IPv4 = "IPv4";
        String IPv6 = "IPv6";
    }

    //网关接入协议
    public interface GatewayProtocol {
        String MQTT = "MQTT";
    }

    //Kafka添加终端的协议
    public interface KafkaAddTerminal {
        /**
         * Same text as GatewayProtocol.MQTT, but a separate constant, so changing one leaves the
         * other unchanged.
         */
        String MQTT = "MQTT";
        String LoRa = "LoRa";
        String NBIoT = "NBIoT";
    }

    public interface SubDevice {
        String SUB = "sub";
        String DEVICE = "device";
    }

    //数据格式
    public interface DataFormat {
        String H3C_JSON = "h3c-json";
        String CUSTOM = "custom";
        String H3C_STANDARD = "h3c-standard";
    }

    // 认证等级
    public interface AuthLevel {
        String PRODUCT = "product";
        /**
         * Same value as SubDevice.DEVICE, so a plain string comparison cannot tell the two apart.
         */
        String DEVICE = "device";
    }

    // 认证方式
    public interface AuthMethod {
        String PWD = "pwd";
        String CERT = "cert";
    }

    //direct 类型的 exchange 名称
    public final static String EXCHANGE_EX_DIRECT = "ex_direct";

    //对外接口中删除网关时的可选字段
    public interface DelGatewayExtType {
        String DEV_DELETE = "devDelete";
        String DEL_SHOP_ID = "delShopId";
        /**
         * The name and the value differ, so incoming text must equal "addDev", not "devAdd".
         */
        String DEV_ADD = "addDev";
    }

    //Modbus的两种协议类型
    public interface ModbusType {
        String MODBUS_TCP = "Modbus-TCP";
        String MODBUS_RTU = "Modbus-RTU";
    }
    public interface SubDevicePassage {
        String MODBUS = "modbus";
        String OPCUA = "opcua";
        String CUSTOMIZE = "customize";
    }
    public interface ModbusConnectMethod {
        String TCP = "TCP";
        String RTU = "RTU";
    }
    public interface GatewaySnType {
        String STRING="str";
        /**
         * These radix values are strings, not ints, so they must be parsed before use as a number
         * base.
         */
        String Decimal="10";
        String Hexadecimal="16";
    }
}
