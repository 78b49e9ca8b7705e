package com.h3c.iot.vo;

import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
public class SubDeviceGet {

    @NotBlank
    String gwProductKey;

    @NotBlank
    String gwDeviceId;

    String deviceName;

    @NotNull
    Integer pageNum;

    @NotNull
    Integer pageSize;
}
