/*
 * Keeps the sub-device passages of one gateway device, identified by gwProductKey plus gwDeviceId,
 * with each passage addressed by serverId. A passage's serverName must be unique within its
 * device. Sub-devices store a copy of their passage's serverId and serverName, so renaming a
 * passage rewrites them, and deleting a passage is refused while any sub-device still points at
 * it. Listing methods return either paged summaries with per-passage sub-device counts or plain
 * name/id pairs, optionally filtered by Modbus protocol.
 */
package com.h3c.iot.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.entity.SubDevPassageDisplay;
import com.h3c.iot.entity.SubDevPassageModbus;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.entity.SubDevicePassage;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.repository.SubDevPassageRepository;
import com.h3c.iot.repository.SubDeviceRepository;
import com.h3c.iot.service.SubDevPassageService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SubDevPassageServiceImpl implements SubDevPassageService {

    private static final Logger log = LoggerFactory.getLogger(SubDevPassageServiceImpl.class);

    @Autowired
    private SubDevPassageRepository subDevPassageRepository;

    @Autowired
    private SubDeviceRepository subDeviceRepository;

    /**
     * The name is checked for uniqueness within the same product key and device before the passage
     * is inserted as given.
     */
    @Override
    public void createSubDevPassage(SubDevicePassage subDevicePassage) {
        SubDevicePassage subDevicePassageTemp = subDevPassageRepository.
                findByGwProductKeyAndGwDeviceIdAndServerName(subDevicePassage.getGwProductKey(),
                        subDevicePassage.getGwDeviceId(), subDevicePassage.getServerName());
        if (subDevicePassageTemp != null) {
            throw new GatewayException(ErrorCode.DUPLICATE_NAME, "该网关该子通道名已经存在");
        }
        subDevPassageRepository.insert(subDevicePassage);
    }

    /**
     * The passage is located by serverId, and its stored id is copied onto the incoming object so
     * that save overwrites that document with the incoming values. A name match is allowed only
     * when it is the passage being edited. For example, keeping name "A" finds itself and passes,
     * while renaming to a name held by another serverId is rejected.
     */
    @Override
    public void editSubDevPassage(SubDevicePassage subDevicePassage, String serverId) {
        String gwProductKey = subDevicePassage.getGwProductKey();
        String gwDeviceId = subDevicePassage.getGwDeviceId();
        SubDevicePassage SubDevicePassageOrigin = subDevPassageRepository
                .findByGwProductKeyAndGwDeviceIdAndServerId(gwProductKey, gwDeviceId, serverId);
        if (SubDevicePassageOrigin == null) {
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该子通道不存在");
        }
        String id = SubDevicePassageOrigin.getId();

        SubDevicePassage subDevicePassageTemp = subDevPassageRepository.
                findByGwProductKeyAndGwDeviceIdAndServerName(subDevicePassage.getGwProductKey(),
                        subDevicePassage.getGwDeviceId(), subDevicePassage.getServerName());

        if (subDevicePassageTemp != null) {
            log.info("subDevicePassageTemp:" + subDevicePassageTemp.toString() + "原serverId:" + serverId);
            if (!subDevicePassageTemp.getServerId().equals(serverId)) {
                throw new GatewayException(ErrorCode.DUPLICATE_NAME, "该网关该子通道名已经存在,请重新修改子通道名");
            }
        }

        subDevicePassage.setId(id);

        subDevPassageRepository.save(subDevicePassage);
        /**
         * 子通道名字修改，找到该子通道下的子设备，修改子设备中的serverName
         */
        List<SubDevice> subDevices = subDeviceRepository.
                findByGwProductKeyAndGwDeviceIdAndServerId(gwProductKey, gwDeviceId, serverId);
        List<SubDevice> updatedSubDevices = new ArrayList<>();
        if (subDevices != null && subDevices.size() > 0) {
            for (SubDevice subDevice : subDevices) {
                subDevice.setServerId(serverId);
                subDevice.setServerName(subDevicePassage.getServerName());
                updatedSubDevices.add(subDevice);
            }
        }

        if (updatedSubDevices != null && updatedSubDevices.size() > 0) {
            subDeviceRepository.saveAll(updatedSubDevices);
        }
    }

    /**
     * The sub-device count is checked before existence, so a passage with sub-devices is refused
     * even before it is looked up. Any exception raised by the delete itself is logged and
     * reported as PARAM_ERROR.
     */
    @Override
    public void delSubDevPassage(String gwProductKey, String gwDeviceId, String serverId) {
        long subDeviceNum = subDeviceRepository.countByGwProductKeyAndGwDeviceIdAndServerId(gwProductKey,
                gwDeviceId, serverId);

        if (subDeviceNum != 0) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "该子通道下有子设备，不能删除");
        }

        SubDevicePassage subDevicePassage = subDevPassageRepository.
                findByGwProductKeyAndGwDeviceIdAndServerId(gwProductKey, gwDeviceId, serverId);
        if (subDevicePassage == null) {
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该子通道不存在");
        }

        try {
            this.subDevPassageRepository.deleteByGwProductKeyAndGwDeviceIdAndServerId(gwProductKey, gwDeviceId, serverId);

        } catch (Exception e) {
            log.error("子通道删除失败", e);
            throw new GatewayException(ErrorCode.PARAM_ERROR, "参数错误，子通道删除失败");
        }
    }

    /**
     * pageNum counts from 1: pageNum 1 with pageSize 20 reads page index 0, newest "_id" first. An
     * empty serverName lists every passage of the device with the given protocol; otherwise a
     * like-match on the name is used. Each row then runs its own count query to fill subDeviceNum.
     */
    @Override
    public List<SubDevPassageDisplay> showSubDevPassage(int pageNum, int pageSize, String gwProductKey,
                                                        String gwDeviceId, String protocol4ChildDevice,
                                                        String serverName) {

        Sort sort = Sort.by(Sort.Order.desc("_id"));
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, sort);
        List<SubDevPassageDisplay> subDevPassageDisplayList = new ArrayList<>();

        List<SubDevicePassage> subDevicePassageList;
        if (StringUtils.isEmpty(serverName)) {
            subDevicePassageList = this.subDevPassageRepository.
                    findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(gwProductKey, gwDeviceId,
                            protocol4ChildDevice, pageable).getContent();
        } else {
            subDevicePassageList = this.subDevPassageRepository.
                    findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDeviceAndServerNameLike(gwProductKey, gwDeviceId,
                            protocol4ChildDevice, serverName, pageable).getContent();
        }

        if (subDevicePassageList.size() != 0) {
            for (int i = 0; i < subDevicePassageList.size(); i++) {
                SubDevPassageDisplay subDevPassageDisplay = new SubDevPassageDisplay();
                SubDevicePassage subDevicePassage = subDevicePassageList.get(i);

                String serverId = subDevicePassage.getServerId();
                subDevPassageDisplay.setServerId(serverId);
                subDevPassageDisplay.setServerName(subDevicePassage.getServerName());
                subDevPassageDisplay.setContent(subDevicePassage.getContent());

                long subDeviceNum = subDeviceRepository.countByGwProductKeyAndGwDeviceIdAndServerId(gwProductKey,
                        gwDeviceId, serverId);
                subDevPassageDisplay.setSubDeviceNum(subDeviceNum);

                subDevPassageDisplayList.add(subDevPassageDisplay);
            }
        }
        return subDevPassageDisplayList;
    }

    /**
     * The query is unpaged and returns a serverName/serverId pair for every passage of the device
     * with the given protocol4ChildDevice. The result is an empty list when there are none.
     */
    @Override
    public List<JSONObject> getRelatedSubDevPassage(String gwProductKey, String gwDeviceId, String protocol4ChildDevice) {
        List<SubDevicePassage> subDevicePassageList = subDevPassageRepository.
                findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(gwProductKey, gwDeviceId, protocol4ChildDevice);

        List<JSONObject> serverNames = new ArrayList<>();
        if (subDevicePassageList != null && subDevicePassageList.size() > 0) {
            for (SubDevicePassage subDevicePassage : subDevicePassageList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serverName", subDevicePassage.getServerName());
                jsonObject.put("serverId", subDevicePassage.getServerId());
                serverNames.add(jsonObject);
            }
        }
        return serverNames;
    }

    /**
     * Each passage's content is cast to SubDevPassageModbus, so every passage returned for this
     * protocol4ChildDevice must carry Modbus content, or the cast throws. Only passages whose
     * content protocol equals the protocol argument are included.
     */
    @Override
    public List<JSONObject> getRelatedModbusDevPassage(String gwProductKey, String gwDeviceId,
                                                       String protocol4ChildDevice, String protocol) {
        List<SubDevicePassage> subDevicePassageList = subDevPassageRepository.
                findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(gwProductKey, gwDeviceId, protocol4ChildDevice);

        List<JSONObject> serverNames = new ArrayList<>();
        if (subDevicePassageList != null && subDevicePassageList.size() > 0) {
            for (SubDevicePassage subDevicePassage : subDevicePassageList) {
                SubDevPassageModbus content = (SubDevPassageModbus) subDevicePassage.getContent();

                if (content.getProtocol().equals(protocol)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("serverName", subDevicePassage.getServerName());
                    jsonObject.put("serverId", subDevicePassage.getServerId());
                    serverNames.add(jsonObject);
                }
            }
        }
        return serverNames;
    }
}
