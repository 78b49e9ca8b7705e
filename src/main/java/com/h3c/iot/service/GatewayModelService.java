package com.h3c.iot.service;

import com.h3c.iot.entity.GatewayModel;
import com.h3c.iot.entity.GatewayModelGet;
import com.h3c.iot.vo.GatewayModelCRT;

import java.util.List;

/**
 * 网关模板接口
 */
public interface GatewayModelService {

    /**
     * 创建网关模板
     *
     * @param gatewayModel 网关模板数据
     * @return 网关模板
     */
    GatewayModelCRT createGatewayModel(GatewayModel gatewayModel);

    /**
     * 获取网关模板列表
     *
     * @param pageNum     页码
     * @param pageSize    每页大小
     * @param owner       uid
     * @param gatewayType 类型
     * @return 网关模板列表
     */
    List<GatewayModelGet> showGatewayModel(int pageNum, int pageSize, String owner, String gatewayType);

    /**
     * 删除网关模板
     *
     * @param gwProductKey 网关模板key
     * @param owner        uid
     */
    void deleteGatewayModel(String gwProductKey, String owner);

    /**
     * 根据gwProductKey查找网关模板
     *
     * @param gwProductKey 网关模板key
     * @param owner        uid
     * @return 网关模板
     */
    GatewayModel getGatewayModel(String gwProductKey, String owner);

    /**
     * 更新网关模板
     *
     * @param gwProductKey 网关模板key
     * @param gatewayType  网关类型
     * @param iotId        uid
     * @return 更新后的网关模板
     */
    GatewayModel updateGatewayModel(String gwProductKey, String gatewayType, String iotId);
}
