/*
 * Serializable holder that groups gateway model, server and device lists into one delivered
 * configuration.
 */
package com.h3c.iot.bo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 网关型号配置文件
 */
@Data
public class ConfigDelivery implements Serializable {

    List<Model> modelList;
    List<SubDevicePassageDelivery> serverList;
    List<Device> deviceList;
}
