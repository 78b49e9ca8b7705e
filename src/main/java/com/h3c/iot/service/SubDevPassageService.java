package com.h3c.iot.service;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.entity.SubDevPassageDisplay;
import com.h3c.iot.entity.SubDevicePassage;

import java.util.List;

/**
 * 子设备的通道接口
 */
public interface SubDevPassageService {

    /**
     * 创建子设备的通道
     *
     * @param subDevPassageDisplay 子设备通道信息
     */
    void createSubDevPassage(SubDevicePassage subDevPassageDisplay);

    /**
     * 修改子设备的通道
     *
     * @param serverId             通道id
     * @param subDevPassageDisplay 子设备通道信息
     */
    void editSubDevPassage(SubDevicePassage subDevPassageDisplay, String serverId);

    /**
     * 删除子设备的通道
     *
     * @param gwProductKey 网关产品key
     * @param gwDeviceId   网关设备id
     * @param serverId     通道id
     */
    void delSubDevPassage(String gwProductKey, String gwDeviceId, String serverId);

    /**
     * 返回子设备通道列表
     *
     * @param pageNum            页码
     * @param pageSize           每页大小
     * @param gwProductKey       网关产品key
     * @param gwDeviceId         网关设备id
     * @param protocol4ChildDevice 协议类型
     * @param keyword            关键字
     * @return 子设备通道列表
     */
    List<SubDevPassageDisplay> showSubDevPassage(int pageNum, int pageSize, String gwProductKey, String gwDeviceId,
                                                 String protocol4ChildDevice, String keyword);

    /**
     * 获取子设备关联通道
     *
     * @param gwProductKey 网关产品key
     * @param gwDeviceId   网关设备id
     * @param protocol4ChildDevice 协议类型
     * @return 子设备关联通道
     */
    List<JSONObject> getRelatedSubDevPassage(String gwProductKey, String gwDeviceId, String protocol4ChildDevice);

    /**
     * 获取modbus子设备关联的通道
     *
     * @param gwProductKey 网关产品key
     * @param gwDeviceId   网关设备id
     * @param protocol4ChildDevice 协议类型
     * @param serverName   通道名称
     * @return modbus子设备关联的通道
     */
    List<JSONObject> getRelatedModbusDevPassage(String gwProductKey, String gwDeviceId, String protocol4ChildDevice,
                                                String serverName);

}
