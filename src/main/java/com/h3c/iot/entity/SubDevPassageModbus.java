/*
 * Holds Modbus passage settings, covering both network address and port and serial line
 * parameters, with Lombok-generated accessors.
 */
package com.h3c.iot.entity;

import lombok.Data;

@Data
public class SubDevPassageModbus extends Content {
    private String protocol;
    private Integer port;
    private String ip;
    private String baudRate;
    private Integer byteSize;
    private String stopBits;
    private String parity;
    private String serialPort;
}
