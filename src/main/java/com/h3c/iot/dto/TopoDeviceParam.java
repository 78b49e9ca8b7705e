/*
 * Carries a product key and device ID; Lombok generates accessors and toString.
 */
package com.h3c.iot.dto;

import lombok.Data;
import lombok.ToString;

/**
 * @Description:  子设备信息传入参数
 */
@Data
@ToString
public class TopoDeviceParam {
    private String ProductKey;
    private String DeviceId;
}
