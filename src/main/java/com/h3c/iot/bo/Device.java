/*
 * Serializable record of one device: its product key, its id and a DeviceConfig that says how the
 * device is reached. The three factory methods each build a DeviceConfig for one access style
 * (Modbus slave id, OPC UA display-name path, or custom JSON) under a given server id.
 */
package com.h3c.iot.bo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;

@Data
public class Device implements Serializable {

    private DeviceConfig deviceConfig;
    private String productKey;
    private String deviceId;

    /**
     * Sets only serverId and slaveId; displayNamePath and custom stay null.
     */
    public DeviceConfig modbusConfig(String serverId,Integer slaveId){
        return new DeviceConfig(serverId,slaveId);
    }
    public DeviceConfig opcuaConfig(String serverId,String displayNamePath){
        return new DeviceConfig(serverId,displayNamePath);
    }
    public DeviceConfig customizeConfig(String serverId,JSONObject custom){
        return new DeviceConfig(serverId,custom);
    }

    /**
     * DeviceConfig is a non-static inner class, so each instance is created through, and holds a
     * reference to, an enclosing Device.
     */
    @Data
    private class DeviceConfig implements Serializable {

        private String serverId;
        private Integer slaveId;
        private String displayNamePath;
        private JSONObject custom;

        public DeviceConfig(String serverId,Integer slaveId){
            this.serverId = serverId;
            this.slaveId = slaveId;
        }

        public DeviceConfig(String serverId,String displayNamePath){
            this.serverId = serverId;
            this.displayNamePath = displayNamePath;
        }

        public DeviceConfig(String serverId,JSONObject custom){
            this.serverId = serverId;
            this.custom = custom;
        }
    }
}
