/*
 * Declares validation checks for a server name and for Modbus, OPC and custom JSON content.
 */
package com.h3c.iot.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 用于参数校验
 */
public interface CheckService {

    void judgeServerName(String serverName);
    
    void judgeModbusContentIsRight(JSONObject jsonObject);
    
    void judgeOpcContentIsRight(JSONObject jsonObject);
    
    void judgeCustomizeContentIsRight(JSONObject jsonObject);
}
