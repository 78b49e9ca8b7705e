/*
 * Manages sub-devices (terminals) and their topology link to a gateway, which is held in each
 * terminal's gwProductKey and gwDeviceId fields. Binding checks that the gateway and the terminal
 * exist, that they share a scenario, that the protocols match and that a channel exists, and then
 * writes onto the existing terminal record. Unbinding and removal clear the gateway keys and the
 * protocol fields rather than deleting rows, and one path also sends an offline notice to the
 * message broker. Other methods list, count and update terminals through the same repository,
 * using productKey and deviceId as the terminal's lookup pair.
 */
package com.h3c.iot.service.impl;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.util.StringUtil;
import com.h3c.iot.dto.DeviceParamDetail;
import com.h3c.iot.dto.TopoDeviceParam;
import com.h3c.iot.entity.GatewayInfo;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.entity.SubDevicePassage;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.repository.GatewayInfoRepository;
import com.h3c.iot.repository.SubDevPassageRepository;
import com.h3c.iot.repository.SubDeviceRepository;
import com.h3c.iot.service.SubDeviceService;
import com.h3c.iot.util.ParamsValidate;
import com.h3c.iot.util.RabbitUtil;
import com.h3c.iot.vo.SubDevicePut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("subDeviceServiceImpl")
public class SubDeviceServiceImpl implements SubDeviceService {
    private static final Logger log = LoggerFactory.getLogger(SubDeviceServiceImpl.class);
    private final GatewayInfoRepository gatewayInfoRepository;
    private final SubDeviceRepository subDeviceRepository;

    private final SubDevPassageRepository subDevPassageRepository;
    private final RabbitUtil rabbitUtil;

    /**
     * Constructor injection fills the final fields. The injected RabbitUtil is stored, but
     * deleteSubDevice sends through the static RabbitUtil.send instead.
     */
    @Autowired
    public SubDeviceServiceImpl(GatewayInfoRepository gatewayInfoRepository, SubDeviceRepository subDeviceRepository, SubDevPassageRepository subDevPassageRepository,RabbitUtil rabbitUtil){
        this.gatewayInfoRepository = gatewayInfoRepository;
        this.subDeviceRepository = subDeviceRepository;
        this.subDevPassageRepository =subDevPassageRepository;
        this.rabbitUtil = rabbitUtil;
    }

    @Override
    public void addSubDevice(SubDevice subDevice) {
        // The gateway lookup comes first, so an unknown gateway is reported before anything about
        // the terminal is checked.
        GatewayInfo gatewayInfo = gatewayInfoRepository.findByGwProductKeyAndGwDeviceId(subDevice.getGwProductKey(),subDevice.getGwDeviceId());
        if(null == gatewayInfo){
            throw new GatewayException(ErrorCode.NOT_EXISTED, "网关不存在");
        }
        SubDevice terminal = subDeviceRepository.findByProductKeyAndDeviceId(subDevice.getProductKey(),subDevice.getDeviceId());
        //1.判断该终端是否存在
        if(terminal==null){
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该终端不存在");
        }
        // 看一下网关与终端的scenariode是否一致，否则报错
        if(!terminal.getShopId().equals(gatewayInfo.getScenarioId())){
            throw new GatewayException(ErrorCode.NOT_EXISTED,"设备不在该场景中");
        }
        //2.判断该终端是否在BOSS侧存在
        if(!terminal.getDeviceName().equals(subDevice.getDeviceName())||!terminal.getDeviceType().equals(subDevice.getDeviceType())||null==terminal.getTmnOIDIndex()){
            throw new GatewayException(ErrorCode.NOT_EXISTED,"该终端不存在");
        }
        //3.判断该设备是否已经与网关建立了拓扑关系
        if(StringUtil.isNotEmpty(terminal.getGwDeviceId())||StringUtil.isNotEmpty(terminal.getGwProductKey())){
            throw new GatewayException(ErrorCode.EXISTED_DEVICE,"该设备已经与网关建立了拓扑关系");
        }
        //4.判断是否能与该网关建立拓扑关系
        //4.1接入协议是否一致
        if(!subDevice.getProtocol4ChildDevice().equals(terminal.getProtocol4ChildDevice())){
            throw new GatewayException(ErrorCode.EXISTED_DEVICE,"接入协议不匹配");
        }

        List<SubDevicePassage> subDevicePassageList;
        //Modbus-TCP/Modbus-RTU的通道协议统一记为modbus
        if("Modbus-TCP".equals(subDevice.getProtocol4ChildDevice())||
                "Modbus-RTU".equals(subDevice.getProtocol4ChildDevice())){
            subDevicePassageList = subDevPassageRepository.findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(subDevice.getGwProductKey(),subDevice.getGwDeviceId(),"modbus");
        }
        else{
            subDevicePassageList = subDevPassageRepository.findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(subDevice.getGwProductKey(),subDevice.getGwDeviceId(),subDevice.getProtocol4ChildDevice());
        }
        //自定义协议不要求通道存在
        if (!subDevice.getProtocol4ChildDevice().equals("customize")&&subDevicePassageList.isEmpty()){
            throw new GatewayException(ErrorCode.NOT_EXISTED,"该设备通道不存在。");
        }

        // The incoming request object is what gets saved, not the stored terminal, so its field
        // values are written. Taking the id from the stored terminal makes save update that
        // existing row. A new bound device always starts offline, with "——" as its last-online
        // placeholder.
        subDevice.setLastOnlineTime("——");
        subDevice.setState(false);
        subDevice.setId(terminal.getId());
        subDevice.setShopId(terminal.getShopId());
        subDevice.setTmnOIDIndex(terminal.getTmnOIDIndex());
        subDeviceRepository.save(subDevice);
        return;
    }

    /**
     * @Description 查询子设备
     * @param pageNum
     * @param pageSize
     * @param gwProductKey
     * @param gwDeviceId
     * @param deviceName
     * @return
     */
    @Override
    public List<SubDevice> showSubDevice(Integer pageNum, Integer pageSize, String gwProductKey, String gwDeviceId, String deviceName) {
        // Results are sorted by id, newest first. pageNum is 1-based and is turned into Spring's
        // 0-based page index: pageNum 1 with pageSize 10 gives rows 0 to 9. A pageNum below 1
        // gives a negative index, which PageRequest.of rejects.
        Sort sort = Sort.by(Sort.Order.desc("id"));
        Pageable pageable = PageRequest.of(pageNum-1,pageSize,sort);
        List<SubDevice> subDeviceList;
        // An empty or null deviceName lists every terminal of the gateway. Otherwise deviceName is
        // handed to the Like query exactly as given.
        if(StringUtils.isEmpty(deviceName)){
            subDeviceList = subDeviceRepository.findByGwProductKeyAndGwDeviceId(gwProductKey,gwDeviceId,pageable).getContent();
        }
        else{
            subDeviceList =subDeviceRepository.findByGwProductKeyAndGwDeviceIdAndDeviceNameLike(gwProductKey,gwDeviceId,deviceName,pageable).getContent();
        }
        return subDeviceList;
    }

    /**
     * 删除子设备
     * @param ids 批量子设备id集合
     */
    @Override
    public void deleteSubDevice(List<String> ids) {
        List<SubDevice> subDeviceList = new ArrayList<>();
        List<String> idErrorList = new ArrayList<>();
        JSONObject mqMessage = new JSONObject();
        mqMessage.put("extType","terminalState");
        JSONObject mqbody = new JSONObject();
        mqbody.put("state","offline");
        List<JSONObject> tmnList = new ArrayList<>();
        try {
            // Unknown ids go into idErrorList and are skipped, so the ids that do exist are still
            // unbound.
            for (String id : ids) {
                Optional<SubDevice> subDeviceOptional = subDeviceRepository.findById(id);
                if (subDeviceOptional.isPresent()) {
                    SubDevice subDevice = subDeviceOptional.get();
                    // This clears the gateway link and all protocol settings (server, slave id,
                    // OPC UA path, custom JSON) and marks the device offline, so it can later be
                    // bound again through addSubDevice.
                    subDevice.setGwProductKey(null);
                    subDevice.setGwDeviceId(null);
                    subDevice.setServerId(null);
                    subDevice.setServerName(null);
                    subDevice.setSlaveId(null);
                    subDevice.setDisplayNamePath(null);
                    subDevice.setCustom(null);
                    subDevice.setState(false);
                    subDeviceList.add(subDevice);
                    JSONObject tmn = new JSONObject();
                    tmn.put("tmnDevSN",subDevice.getDeviceId());
                    tmn.put("productKey",subDevice.getProductKey());
                    String linkType = subDevice.getProtocol4ChildDevice();
                    // The protocol is sent as linkType, except that "customize" is sent under the
                    // name "selfdefine".
                    if ("customize".equals(linkType)) {
                        linkType = "selfdefine";
                    }
                    tmn.put("linkType", linkType);
                    tmnList.add(tmn);
                } else {
                    idErrorList.add(id);
                }
            }
            // All records are saved before the broker message is sent. If the send fails, the
            // database changes have already been made when the error is raised.
            subDeviceRepository.saveAll(subDeviceList);
            mqbody.put("tmnList", tmnList);
            mqMessage.put("body", mqbody);
            // The message has the form {extType: terminalState, body: {state: offline, tmnList:
            // [{tmnDevSN, productKey, linkType}]}}. It is sent even when tmnList is empty.
            RabbitUtil.send("ex_direct", "iotsdkservermgr/gateway-deletesub", mqMessage);
            log.info("网关删除子设备rabbitmq消息发送给sdk了" + mqMessage);
            return;
        }catch (Exception e){
            log.error("unknow error!",e);
            throw new GatewayException(ErrorCode.SERVER_ERROR, "子设备解绑失败");
        }
    }
    @Override
    public List<SubDevice> findByProductKeyAndDeviceId(List<DeviceParamDetail> deviceParamDetails) {
        //定义一个list来获取所有从数据库中返回的有效语句
        List<SubDevice> subDeviceList = new ArrayList<>();
        // Keeps only terminals that exist and are not bound to a gateway, meaning gwDeviceId is
        // null or blank. Pairs that are unknown or already bound are dropped without any error, so
        // the result can be shorter than the input.
        for (DeviceParamDetail paramDetail : deviceParamDetails) {
            SubDevice subDevice = subDeviceRepository.findByProductKeyAndDeviceId(paramDetail.getProductKey(), paramDetail.getDeviceId());
            //将符合条件的加入到表中
            if (subDevice != null&&(subDevice.getGwDeviceId()==null||subDevice.getGwDeviceId().trim().equals(""))) {
               subDeviceList.add(subDevice);
            }
        }
        log.info(subDeviceList.toString());
        return subDeviceList;
    }

    /**
     * @Description 通过网关的productKey和deviceId找到所有的子设备
     * @param gwProductKey
     * @param gwDeviceId
     * @return
     */
    @Override
    public List<SubDevice> findBygwProductKeyAndgwDeviceId(String gwProductKey, String gwDeviceId) {
        List<SubDevice> subDeviceList = subDeviceRepository.findByGwProductKeyAndGwDeviceId(gwProductKey,gwDeviceId);
        //判断是否为空
        if (subDeviceList.isEmpty()){
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该网关不存在");
        }
        return subDeviceList;
    }

    /**
     * @Description:通过productKey和deviceId来删除网关中的 设备 //批量删除
     * @param gwProductKey 网关的productKey
     * @param gwDeviceId 网关的deviceId
     * @param deviceParamList 待删除设备的参数列表
     * @return 删除成功设备的List
     */
    @Override
    public List<Map> deleteBySubDevices(String gwProductKey, String gwDeviceId, List<TopoDeviceParam> deviceParamList) {
        //定义一个list来获取所有从数据库中删除的有效语句
        List<Map> delSuccess = new ArrayList<>();
        for (TopoDeviceParam topoDeviceParam : deviceParamList) {
            Map<String,String> map = new HashMap<>();
            //分别获取每个topoDeviceParam的productKey和deviceId
            String productKey = topoDeviceParam.getProductKey();
            String deviceId = topoDeviceParam.getDeviceId();
            // A terminal is matched only within the given gateway, so devices bound to another
            // gateway are left untouched.
            List<SubDevice> subDeviceList = subDeviceRepository.findByGwProductKeyAndGwDeviceIdAndProductKeyAndDeviceId(gwProductKey, gwDeviceId, productKey, deviceId);
            //如果查询的终端为空就跳过本次循环
            if (subDeviceList==null||subDeviceList.size()==0){
                continue;
            }else {
                // Only the first match is unbound, even if the query returns several rows.
                SubDevice subDevice = subDeviceList.get(0);
                //擦除该终端在topo关系中的信息
                subDevice.setGwProductKey(null);
                subDevice.setGwDeviceId(null);
                subDevice.setState(false);
                subDevice.setDisplayNamePath(null);
                subDevice.setServerId(null);
                subDevice.setServerName(null);
                subDevice.setSlaveId(null);
                subDevice.setCustom(null);
                subDeviceRepository.save(subDevice);
                //封装被删除成功的设备组成的Map集合
                map.put("productKey", productKey);
                map.put("deviceId", deviceId);
                // Each map is added only after a successful save. The returned list holds just the
                // pairs that were actually unbound, and pairs that were not found are skipped.
                delSuccess.add(map);
            }
        }
        return delSuccess;
    }

    /**
     * 添加子设备到网关中
     *
     * @param subDeviceList
     * @return 0
     */
    @Override
    public int saveSubDevices(List<SubDevice> subDeviceList, String gwProductKey, String gwDeviceId) {
        //不做任何判断，将传过来的subDevice信息，全部保存！
        for(SubDevice subDevice : subDeviceList){
            // Binds each device to the given gateway, replacing any earlier binding, and resets
            // its state, last-online time and protocol fields. The method always returns 0.
            subDevice.setGwProductKey(gwProductKey);
            subDevice.setGwDeviceId(gwDeviceId);
            subDevice.setState(false);//将子设备默认的状态设置为离线
            subDevice.setLastOnlineTime("——");
            subDevice.setServerId(null);
            subDevice.setServerName(null);
            subDevice.setSlaveId(null);
            subDevice.setDisplayNamePath(null);
            subDevice.setCustom(null);
            subDeviceRepository.save(subDevice);
        }
        return 0;
    }

    @Override
    public Integer countSubDevice(String gwProductKey,String gwDeviceId) {
        //1.查询该网关是否存在
        if (null == gatewayInfoRepository.findByGwProductKeyAndGwDeviceId(gwProductKey,gwDeviceId)) {
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该网关不存在");
        }
        Long subDeviceCount = subDeviceRepository.countByGwProductKeyAndGwDeviceId(gwProductKey,gwDeviceId);
        // Math.toIntExact throws ArithmeticException if the count is larger than
        // Integer.MAX_VALUE.
        return  Math.toIntExact(subDeviceCount);
    }

    /**
     * 修改子设备
     * @param subDevicePut 子设备实体
     */
    @Override
    public void updateSubDevice(SubDevicePut subDevicePut) {
        //1.判断该子设备是否存在
        SubDevice subDevice = subDeviceRepository.findByProductKeyAndDeviceId(subDevicePut.getProductKey(),subDevicePut.getDeviceId());
        if (null == subDevice ){
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该设备不存在");
        }
        // The server fields are set before the protocol is checked. Because save happens only at
        // the end, an unsupported protocol or bad JSON throws before anything is written.
        subDevice.setServerName(subDevicePut.getServerName());
        subDevice.setServerId(subDevicePut.getServerId());

        //2.判断接入协议
        switch (subDevicePut.getProtocol4ChildDevice()){
            case "Modbus-RTU":
                subDevice.setSlaveId(subDevicePut.getSlaveId());
                break;
            case "Modbus-TCP":
                subDevice.setSlaveId(subDevicePut.getSlaveId());
                break;
            case "opcua":
                // The path goes through ParamsValidate.regDisplayNamePath before it is assigned.
                ParamsValidate.regDisplayNamePath(subDevicePut.getDisplayNamePath());
                subDevice.setDisplayNamePath(subDevicePut.getDisplayNamePath());
                break;

            case "customize":
                // A null custom value leaves the stored one unchanged. A non-null value is stored
                // only if JSONObject.parseObject accepts it, and a parse failure becomes
                // PARAM_ERROR.
                if(null!=subDevicePut.getCustom()){
                    try {
                       JSONObject.parseObject(subDevicePut.getCustom());
                       subDevice.setCustom(subDevicePut.getCustom());
                    }catch (JSONException jsonException){
                        log.error("json error!",jsonException);
                        throw new GatewayException(ErrorCode.PARAM_ERROR,"JSON格式有误");
                    }
                }
                break;
            default:
                // Any other protocol string is rejected as unsupported, reported with the
                // NOT_EXISTED code.
                throw new GatewayException(ErrorCode.NOT_EXISTED, "协议不支持");
        }
        subDeviceRepository.save(subDevice);
    }
}
