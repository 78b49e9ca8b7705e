/*
 * Enumerates exactly two terminal kinds, GATEWAY and DEVICE, in that ordinal order.
 */
package com.h3c.iot.dto;

public enum Terminal {
    GATEWAY,
    DEVICE
}
