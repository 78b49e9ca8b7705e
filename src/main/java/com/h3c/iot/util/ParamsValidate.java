/*
 * Validates gateway and sub-device fields. Most methods throw GatewayException with PARAM_ERROR
 * when a value falls outside a fixed set or pattern, while regexGatewayIdType and searchName
 * return a boolean. protocol4ChildDevice also normalizes a SubDevice by clearing the fields its
 * access protocol does not use, then returns the same object.
 */
package com.h3c.iot.util;

import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;

import java.util.regex.Pattern;

public class ParamsValidate {


    /**
     * There is no trailing $, but matches() still requires the whole input to fit, so the length
     * must be 1 to 1024.
     */
    private static final String regexDisplayNamePath = "^[\\s\\S]{1,1024}";//任意字符，长度1~1024

    /**
     * The whole input must match here as well, so names are 1 to 32 characters of word characters,
     * ideographs or hyphen.
     */
    private static final String regexName = "^[\\w\\u4e00-\\u9fa5\\-]{1,32}";
    private static final Pattern displayNamePathPattern = Pattern.compile(regexDisplayNamePath);
    private static final Pattern namePattern = Pattern.compile(regexName);

    /*
    联网方式校验
     */
    public static void accessType(String accessType) {

        // Compares exactly and case-sensitively against four labels. The literal comes first, so a
        // null value gets the parameter error rather than an exception from equals.
        if (!("WiFi".equals(accessType) || "以太网".equals(accessType) || "蜂窝(2G/3G/4G)".equals(accessType) || "其他".equals(accessType))) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "联网方式不支持");
        }
    }

    /*
   网关类型校验
    */
    public static boolean regexGatewayIdType(String gatewayIdType, Integer gatewayIdLen, String idFormat) {
        // Each ID type fixes its length. Only SN allows a range, 1 to 20, and it also needs
        // idFormat "str", "10" or "16". For example, MAC with length 6 passes, MAC with 12 fails,
        // and an unknown type returns false.
        switch (gatewayIdType) {
            case "SN":
                return gatewayIdLen >= 1 && gatewayIdLen <= 20 && ("str".equals(idFormat) || "10".equals(idFormat) || "16".equals(idFormat));
            case "IMEI":
                return gatewayIdLen == 15;
            case "MAC":
                return gatewayIdLen == 6;
            case "IPv4":
                return gatewayIdLen == 4;
            case "IPv6":
                return gatewayIdLen == 16;
            case "DEVEUI":
                return gatewayIdLen == 8;
            default:
                return false;
        }

    }


    /*
    名字是否符合条件
     */
    public static void regexName(String Name) {
        // Ideographs count double, so at most 16 of them fit in the 32-character limit.
        String temp = Name.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        boolean regex = ParamsValidate.namePattern.matcher(temp).matches();
        if (!regex) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "名字不符合规范");
        }
    }

    /*
    关键字是否符合条件
     */
    public static boolean searchName(String Name) {
        // There is no doubling step here, so each ideograph counts as one character.
        return ParamsValidate.namePattern.matcher(Name).matches();
    }

    /*
    节点名称是否符合条件
     */
    public static void regDisplayNamePath(String displayNamePath) {

        // Doubling makes each ideograph count as two toward the 1024 limit, so 512 ideographs pass
        // and 513 fail.
        String temp = displayNamePath.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        boolean regex = ParamsValidate.displayNamePathPattern.matcher(temp).matches();

        if (!regex) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "节点名称不符合规范");
        }
    }

    /*
    数据格式校验
     */
    public static void dataFormat(String dataFormat) {
        // Only the two literal values pass, compared case-sensitively.
        if (!(dataFormat.equals("custom") || dataFormat.equals("h3c-json"))) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "数据格式不支持");
        }
    }

    /*
    认证方式校验
     */
    public static void authMethod(String authMethod) {
        if (!(authMethod.equals("cert") || authMethod.equals("pwd"))) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "认证方式错误");
        }
    }

    /*
    认证力度校验
     */
    public static void authLevel(String authLevel) {
        if (!(authLevel.equals("device") || authLevel.equals("product"))) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "认证力度错误");
        }
    }


    /*
    接入协议校验
     */
    public static void protocolType(String protocolType) {
        // "MQTT" is the only accepted protocol.
        if (!protocolType.equals("MQTT")) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "接入协议不支持");

        }
    }

    /*
    接入方式：Modbus-TCP/Modbus-RTU/customize/Opcua
     */
    public static SubDevice protocol4ChildDevice(SubDevice subDevice) {
        // Modbus needs serverId, slaveId and serverName, and opcua needs serverId, displayNamePath
        // and serverName. customize has no required fields. Any other protocol, or a Modbus or
        // opcua device missing a required field, falls through to the error branch.
        if (("Modbus-RTU".equals(subDevice.getProtocol4ChildDevice()) ||
                "Modbus-TCP".equals(subDevice.getProtocol4ChildDevice()))
                && subDevice.getServerId() != null && subDevice.getSlaveId() != null && subDevice.getServerName() != null) {
            // Modbus devices have displayNamePath and custom cleared.
            subDevice.setDisplayNamePath(null); //无需
            subDevice.setCustom(null);

        } else if ("opcua".equals(subDevice.getProtocol4ChildDevice()) && subDevice.getServerId() != null
                && subDevice.getDisplayNamePath() != null && subDevice.getServerName() != null) {
            // OPC UA devices have slaveId and custom cleared.
            subDevice.setSlaveId(null);//无需
            subDevice.setCustom(null);
        } else if ("customize".equals(subDevice.getProtocol4ChildDevice())) {
            // customize keeps custom but clears displayNamePath and slaveId, leaving serverId and
            // serverName as given.
            subDevice.setDisplayNamePath(null);//无需
            subDevice.setSlaveId(null);//无需

        } else{
            throw new GatewayException(ErrorCode.PARAM_ERROR, "通道协议错误");
        }
        return subDevice;
    }
}
