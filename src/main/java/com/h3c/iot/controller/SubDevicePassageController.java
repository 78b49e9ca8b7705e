/*
 * Handles dispatched requests that create, edit, delete, page through and list the sub-device
 * routes of a gateway. Each handler is bound by @RabbitMqDispatcher to a URI and method name. Add
 * and edit share one flow: check the server name, copy the request fields into a new
 * SubDevicePassage, then pick a content type from protocol4ChildDevice and pass the built object
 * to SubDevPassageService. Paged display counts rows through SubDevPassageRepository and fetches
 * the page through the service.
 */
package com.h3c.iot.controller;

import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.rabbitmq.annotation.RabbitMqDispatcher;
import com.h3c.iot.entity.Content;
import com.h3c.iot.entity.SubDevPassageCustomize;
import com.h3c.iot.entity.SubDevPassageDisplay;
import com.h3c.iot.entity.SubDevPassageModbus;
import com.h3c.iot.entity.SubDevPassageOPC;
import com.h3c.iot.entity.SubDevicePassage;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.repository.SubDevPassageRepository;
import com.h3c.iot.service.CheckService;
import com.h3c.iot.service.SubDevPassageService;
import com.h3c.iot.util.CheckUtils;
import com.h3c.iot.util.PageHelperResult;
import com.h3c.iot.util.PageUtil;
import com.h3c.iot.util.uuidUtil;
import com.h3c.iot.vo.DisplaySubDevicePassageParam;
import com.h3c.iot.vo.RelatedSubDevPassageParam;
import com.h3c.iot.vo.SubDevicePassageEditGet;
import com.h3c.iot.vo.SubDevicePassageGet;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubDevicePassageController {
    private static final Logger log = LoggerFactory.getLogger(SubDevicePassageController.class);
    @Autowired
    private SubDevPassageService subDevPassageService;
    @Autowired
    private CheckService checkService;
    @Autowired
    private SubDevPassageRepository subDevPassageRepository;


    /**
     * Checks the server name before anything is built. The serverId is generated here rather than
     * taken from the request, so every add gets a new id.
     */
    @RabbitMqDispatcher(uri = "/gateway/subDeviceRoute/management", httpMethod = "post")
    public void addSubDevicePassage(@Valid SubDevicePassageGet subDevicePassageGet) {
        String serverName = subDevicePassageGet.getServerName();
        checkService.judgeServerName(serverName);
        SubDevicePassage subDevicePassage = new SubDevicePassage();
        String protocol4ChildDevice = subDevicePassageGet.getProtocol4ChildDevice();
        subDevicePassage.setShopId(subDevicePassageGet.getShopId());
        subDevicePassage.setGwProductKey(subDevicePassageGet.getGwProductKey());
        subDevicePassage.setGwDeviceId(subDevicePassageGet.getGwDeviceId());
        subDevicePassage.setProtocol4ChildDevice(protocol4ChildDevice);
        subDevicePassage.setServerName(serverName);
        subDevicePassage.setServerId(uuidUtil.genGwProductKey());
        log.info("-----serverId-----:" + subDevicePassage.getServerId());
        JSONObject contentObj = subDevicePassageGet.getContent();
        Content content = null;
        // The match is exact and case-sensitive. "modbus", "opcua" and "customize" each run their
        // own check on the raw JSON and then parse it into the matching Content subtype. Any other
        // value, e.g. "Modbus", throws PARAM_ERROR before anything is saved.
        if (protocol4ChildDevice.equals("modbus")) {
            checkService.judgeModbusContentIsRight(contentObj);
            log.info("------modbus入参校验通过-----");
            content = JSONObject.parseObject(contentObj.toString(), SubDevPassageModbus.class);
        } else if (protocol4ChildDevice.equals("opcua")) {
            checkService.judgeOpcContentIsRight(contentObj);
            log.info("-----opcua入参校验通过-----");
            content = JSONObject.parseObject(contentObj.toString(), SubDevPassageOPC.class);
        } else if (protocol4ChildDevice.equals("customize")) {
            checkService.judgeCustomizeContentIsRight(contentObj);
            content = JSONObject.parseObject(contentObj.toString(), SubDevPassageCustomize.class);
        } else {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "protocol4ChildDevice参数传值错误");
        }
        subDevicePassage.setContent(content);
        // The service is reached only after the content has passed its protocol check and been
        // converted.
        subDevPassageService.createSubDevPassage(subDevicePassage);
    }

    /**
     * Uses the same protocol dispatch as add, but the serverId comes from the request. It is set
     * on the object and also passed to the service as a separate argument. Unlike add, shopId is
     * not set on the rebuilt object.
     */
    @RabbitMqDispatcher(uri = "/gateway/subDeviceRoute/edition", httpMethod = "put")
    public void editSubDevicePassage(@Valid SubDevicePassageEditGet subDevicePassageEditGet) {
        String serverName = subDevicePassageEditGet.getServerName();
        checkService.judgeServerName(serverName);
        SubDevicePassage subDevicePassage = new SubDevicePassage();
        String protocol4ChildDevice = subDevicePassageEditGet.getProtocol4ChildDevice();
        subDevicePassage.setGwProductKey(subDevicePassageEditGet.getGwProductKey());
        subDevicePassage.setGwDeviceId(subDevicePassageEditGet.getGwDeviceId());
        subDevicePassage.setProtocol4ChildDevice(protocol4ChildDevice);
        subDevicePassage.setServerName(subDevicePassageEditGet.getServerName());
        String serverId = subDevicePassageEditGet.getServerId();
        subDevicePassage.setServerId(serverId);
        JSONObject contentObj = subDevicePassageEditGet.getContent();
        Content content = null;
        if (protocol4ChildDevice.equals("modbus")) {
            checkService.judgeModbusContentIsRight(contentObj);
            log.info("modbus入参校验通过");
            content = JSONObject.parseObject(contentObj.toString(), SubDevPassageModbus.class);
        } else if (protocol4ChildDevice.equals("opcua")) {
            checkService.judgeOpcContentIsRight(contentObj);
            content = JSONObject.parseObject(contentObj.toString(), SubDevPassageOPC.class);
        } else if (protocol4ChildDevice.equals("customize")) {
            checkService.judgeCustomizeContentIsRight(contentObj);
            content = JSONObject.parseObject(contentObj.toString(), SubDevPassageCustomize.class);
        } else {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "protocol4ChildDevice参数传值错误");
        }
        subDevicePassage.setContent(content);
        log.info("subDevicePassage" + subDevicePassage);
        subDevPassageService.editSubDevPassage(subDevicePassage, serverId);
    }

    /**
     * The three identifiers must be non-blank and are forwarded unchanged to the service.
     */
    @RabbitMqDispatcher(uri = "/gateway/subDeviceRoute/deletion", httpMethod = "delete")
    public void delSubDevicePassage(@NotBlank String gwProductKey, @NotBlank String gwDeviceId, @NotBlank String serverId) {
        subDevPassageService.delSubDevPassage(gwProductKey, gwDeviceId, serverId);
    }

    /**
     * Counts the matching rows, caps the page size, adjusts the page number against the count, and
     * then fetches that page. The total, page number and size in the result are the values
     * actually used.
     */
    @RabbitMqDispatcher(uri = "/gateway/subDeviceRoute/routeInfo", httpMethod = "get")
    public PageHelperResult displaySubDevicePassage(@Valid DisplaySubDevicePassageParam displaySubDevicePassageParam) {
        String serverName = displaySubDevicePassageParam.getServerName();
        String gwProductKey = displaySubDevicePassageParam.getGwProductKey();
        String gwDeviceId = displaySubDevicePassageParam.getGwDeviceId();
        String protocol4ChildDevice = displaySubDevicePassageParam.getProtocol4ChildDevice();
        Integer pageNum = displaySubDevicePassageParam.getPageNum();
        Integer pageSize = displaySubDevicePassageParam.getPageSize();
        log.info("protocol4ChildDevice:" + protocol4ChildDevice);
        Long totalCount;
        // StringUtils.isEmpty is true for both null and "", so either one counts without a name
        // filter. The same empty value is later passed on to the listing call.
        if (StringUtils.isEmpty(serverName)) {
            totalCount = subDevPassageRepository.countByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(gwProductKey, gwDeviceId, protocol4ChildDevice);
        } else {
            // Names rejected by CheckUtils.searchName return at once with an empty page, a total
            // of 0 and page 1. This return comes before the cap below, so the requested pageSize
            // is reported unchanged, e.g. 250.
            if (!CheckUtils.searchName(serverName)) {
                log.info("serverName:未匹配" + serverName);
                List<SubDevPassageDisplay> lists = new ArrayList<>();
                return PageHelperResult.build(0L, 1, pageSize, lists);
            }
            // Puts a backslash before each dot, e.g. "a.b" becomes "a\.b". The escaped name is
            // used for both the count and the page query, so the two stay consistent.
            serverName = serverName.replace(".", "\\.");
            totalCount = subDevPassageRepository.countByGwProductKeyAndGwDeviceIdAndProtocol4ChildDeviceAndServerNameLike(gwProductKey, gwDeviceId,
                    protocol4ChildDevice, serverName);
        }
        // Page size is capped at 100, e.g. 250 becomes 100. The result reports the capped size, and
        // the page number is adjusted against the total using that size.
        if (pageSize >= 100) {
            pageSize = 100;
        }
        // PageUtil adjusts the page number against totalCount using the capped size, before the
        // page is fetched.
        pageNum = PageUtil.pageNumHelp(totalCount, pageSize, pageNum);
        List<SubDevPassageDisplay> subDevPassageDisplayList = subDevPassageService.showSubDevPassage(pageNum, pageSize,
                gwProductKey, gwDeviceId, protocol4ChildDevice, serverName);
        return PageHelperResult.build(totalCount, pageNum, pageSize, subDevPassageDisplayList);
    }

    /**
     * Lists the related routes of a gateway device for one protocol label and wraps them under the
     * key "list".
     */
    @RabbitMqDispatcher(uri = "/gateway/subDeviceRoute/relatedRoute", httpMethod = "get")
    public JSONObject relatedSubDevicePassage(@Valid RelatedSubDevPassageParam relatedSubDevPassageParam) {
        String gwProductKey = relatedSubDevPassageParam.getGwProductKey();
        String gwDeviceId = relatedSubDevPassageParam.getGwDeviceId();
        String protocol4ChildDevice = relatedSubDevPassageParam.getProtocol4ChildDevice();
        // Stays empty on the generic branch, which does not use it.
        String protocol = "";
        List<JSONObject> serverNames;
        // Modbus labels arrive combined. "Modbus-TCP" becomes "modbus" with protocol "TCP", and
        // "Modbus-RTU" becomes "modbus" with "RTU". Any other label, including plain "modbus",
        // goes unchanged to the generic lookup.
        if (protocol4ChildDevice.equals("Modbus-TCP")) {
            protocol4ChildDevice = "modbus";
            protocol = "TCP";
            serverNames = subDevPassageService.getRelatedModbusDevPassage(gwProductKey, gwDeviceId, protocol4ChildDevice, protocol);
        } else if (protocol4ChildDevice.equals("Modbus-RTU")) {
            protocol4ChildDevice = "modbus";
            protocol = "RTU";
            serverNames = subDevPassageService.getRelatedModbusDevPassage(gwProductKey, gwDeviceId, protocol4ChildDevice, protocol);
        } else {
            serverNames = subDevPassageService.getRelatedSubDevPassage(gwProductKey, gwDeviceId, protocol4ChildDevice);
        }
        // The result has one key, e.g. {"list":[...]}, and the list is whatever the service
        // returned.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", serverNames);
        return jsonObject;
    }
}
