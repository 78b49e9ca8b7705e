/*
 * Validates channel settings held in fastjson objects by reading each expected key with a default
 * and passing the values to CheckUtils. It throws GatewayException with PARAM_ERROR for the cases
 * it rejects itself. The Modbus check chooses which fields to read from the protocol value.
 */
package com.h3c.iot.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.service.CheckService;
import com.h3c.iot.util.CheckUtils;

import org.springframework.stereotype.Service;

@Service
public class CheckServiceImpl implements CheckService {

    @Override
    public void judgeServerName(String serverName) {
        CheckUtils.judgeServerNameCharacters(serverName);
    }

    @Override
    public void judgeModbusContentIsRight(JSONObject jsonObject) {
        // An absent protocol becomes "" and falls to the final else; matching is case-sensitive,
        // so "tcp" is rejected.
        String protocol = (String) jsonObject.getOrDefault("protocol", "");
        if (protocol.equals("TCP")) {
            // The casts expect port and byteSize as JSON numbers and the other values as strings;
            // a value of another type fails the cast with ClassCastException before CheckUtils
            // runs.
            Integer port = (Integer) jsonObject.getOrDefault("port", 0);
            String ip = (String) jsonObject.getOrDefault("ip", "");
            CheckUtils.judgeModbusTcpCharacters(protocol, port, ip);
        } else if (protocol.equals("RTU")) {
            String baudRate = (String) jsonObject.getOrDefault("baudRate", "");
            Integer byteSize = (Integer) jsonObject.getOrDefault("byteSize", 0);
            String stopBits = (String) jsonObject.getOrDefault("stopBits", "");
            String parity = (String) jsonObject.getOrDefault("parity", "");
            String serialPort = (String) jsonObject.getOrDefault("serialPort", "");
            CheckUtils.judgeModbusRtuCharacters(baudRate, byteSize, stopBits, parity, serialPort);
        } else {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "protocal字段只能是TCP或RTU");
        }
    }

    @Override
    public void judgeOpcContentIsRight(JSONObject jsonObject) {
        String url = (String) jsonObject.getOrDefault("url", "");
        // timeout is read as a string and defaults to "0" when absent.
        String timeout = (String) jsonObject.getOrDefault("timeout", "0");
        String userName = (String) jsonObject.getOrDefault("userName", "");
        String password = (String) jsonObject.getOrDefault("password", "");
        CheckUtils.judgeOpcCharacters(url, timeout, userName, password);
    }

    @Override
    public void judgeCustomizeContentIsRight(JSONObject jsonObject) {

        // customJson is required; a missing key is rejected like any other non-object value.
        Object customObj = jsonObject.get("customJson");
        if (customObj == null) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "请输入json格式");
        }
        System.out.println(customObj.toString());
        String str = customObj.toString();
        // Catches arrays, whose text form starts with "[", and any string value beginning with
        // "[", before the object check.
        if (str.startsWith("[")) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "请输入json格式");
        }
        // All three rejections use the same message, so the caller cannot tell a missing value
        // from a non-object one.
        if (CheckUtils.isJsonObject(customObj)) {
            return;
        } else {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "请输入json格式");
        }

    }
}
