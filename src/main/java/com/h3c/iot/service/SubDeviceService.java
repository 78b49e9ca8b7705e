package com.h3c.iot.service;

import com.h3c.iot.dto.DeviceParamDetail;
import com.h3c.iot.dto.TopoDeviceParam;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.vo.SubDevicePut;

import java.util.List;
import java.util.Map;

/**
 * 子设备接口
 */
public interface SubDeviceService {

    /**
     * 添加网关下的子设备
     *
     * @param subDevice 子设备数据
     */
    void addSubDevice(SubDevice subDevice);

    /**
     * 获取网关下的子设备列表
     *
     * @param pageNum    页码
     * @param pageSize   每页大小
     * @param gwProductKey 网关产品key
     * @param gwDeviceId 网关设备id
     * @param keyword    关键字
     * @return 子设备列表
     */
    List<SubDevice> showSubDevice(Integer pageNum, Integer pageSize, String gwProductKey, String gwDeviceId,
                                  String keyword);

    /**
     * 删除子设备
     * @param subDevicesIds 子设备id列表
     */
    void deleteSubDevice(List<String> subDevicesIds);

    /**
     * 根据产品key和设备id查找子设备
     *
     * @param deviceParamDetails 子设备数据
     * @return 子设备列表
     */
    List<SubDevice> findByProductKeyAndDeviceId(List<DeviceParamDetail> deviceParamDetails);

    /**
     * 拓扑中创建子设备
     *
     * @param subDevices 子设备数据
     * @param gwProductKey 网关产品key
     * @param gwDeviceId 网关设备id
     * @return 返回成功添加的子设备数量
     */
    int saveSubDevices(List<SubDevice> subDevices, String gwProductKey, String gwDeviceId);

    /**
     * 拓扑中删除子设备
     * @param gwProductKey 网关产品key
     * @param gwDeviceId 网关设备id
     * @param topoDeviceParams 子设备数据
     * @return 子设备
     */
    List<Map> deleteBySubDevices(String gwProductKey, String gwDeviceId, List<TopoDeviceParam> topoDeviceParams);

    /**
     * 根据网关uid和网关设备id，查找网关下的所有子设备
     *
     * @param gwProductKey 网关产品key
     * @param gwDeviceId 网关设备id
     * @return 子设备列表
     */
    List<SubDevice> findBygwProductKeyAndgwDeviceId(String gwProductKey,String gwDeviceId);

    /**
     * 统计网关下的子设备数量
     *
     * @param gwProductKey 网关产品key
     * @param gwDeviceId   网关设备id
     * @return 子设备数量
     */
    Integer countSubDevice(String gwProductKey,String gwDeviceId);

    /**
     * 修改子设备信息
     *
     * @param subDevice 子设备数据
     */
    void updateSubDevice(SubDevicePut subDevice);

}
