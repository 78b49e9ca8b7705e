/*
 * Holds the fields for editing a channel; every string is @NotBlank, and the name is checked
 * twice: the pattern allows only ASCII letters, digits, underscores, hyphens and CJK ideographs,
 * so "gw_1-测" passes while "gw 1" fails on its space.
 */
package com.h3c.iot.vo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * @Description  子设备通道信息修改
 **/
@Data
public class SubDevicePassageEditGet {

    /**
     * 通道id
     */
    @NotBlank(message = "通道id不能为空")
    private String serverId;

    /**
     * 网关productKey
     */
    @NotBlank(message = "gwProductKey不能为空")
    private String gwProductKey;

    /**
     * 网关deviceId
     */
    @NotBlank(message = "gwDeviceId不能为空")
    private String gwDeviceId;

    /**
     * 协议类型
     */
    @NotBlank(message = "protocol4ChildDevice不能为空")
    private String protocol4ChildDevice;

    /**
     * 通道名
     */
    @NotBlank(message = "通道名称不能为空")
    @Size(max = 32, message = "通道名称不能超过32位字符")
    @Pattern(regexp = "^[\\w\\u4e00-\\u9fa5\\-]{1,32}$", message = "通道名称不超过32位字符，支持中英文、数字、短连接符-和下划线_")
    private String serverName;

    /**
     * Carries no constraint, so a null or empty JSONObject passes validation; its keys and values
     * are not checked here.
     */
    private JSONObject content;

}
