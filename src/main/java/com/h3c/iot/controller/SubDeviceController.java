/*
 * Handles sub-device add, count, paged search, bulk delete and update requests that arrive as
 * RabbitMQ-dispatched routes. Add copies the request into a new SubDevice, checks names and the
 * optional custom JSON, and lets ParamsValidate.protocol4ChildDevice adjust the entity before
 * SubDeviceService stores it. The paged search counts matches through SubDeviceRepository to fix
 * the page number, then fetches rows through the service. Nothing here reads a session; results
 * are scoped by gwProductKey and gwDeviceId.
 */
package com.h3c.iot.controller;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.rabbitmq.annotation.RabbitMqDispatcher;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.repository.SubDeviceRepository;
import com.h3c.iot.service.SubDeviceService;
import com.h3c.iot.util.PageHelperResult;
import com.h3c.iot.util.PageUtil;
import com.h3c.iot.util.ParamsValidate;
import com.h3c.iot.vo.SubDeviceGet;
import com.h3c.iot.vo.SubDevicePost;
import com.h3c.iot.vo.SubDevicePut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubDeviceController {
    private static final Logger log = LoggerFactory.getLogger(SubDeviceController.class);
    private final SubDeviceService subDeviceService;
    private final SubDeviceRepository subDeviceRepository;

    /**
     * The qualifier picks the service bean named subDeviceServiceImpl.
     */
    @Autowired
    public SubDeviceController(@Qualifier("subDeviceServiceImpl") SubDeviceService subDeviceService, SubDeviceRepository subDeviceRepository) {
        this.subDeviceService = subDeviceService;
        this.subDeviceRepository = subDeviceRepository;
    }

    /**
     * Description: 新增子设备信息
     */
    @RabbitMqDispatcher(uri = "/gateway/info/subDevice", httpMethod = "post")
    public void addSubDevice(@Valid SubDevicePost subDevicePost) {
        SubDevice subDevice = new SubDevice();
        //参数校验
        ParamsValidate.regexName(subDevicePost.getDeviceType());
        ParamsValidate.regexName(subDevicePost.getDeviceName());
        subDevice.setGwProductKey(subDevicePost.getGwProductKey());
        subDevice.setGwDeviceId(subDevicePost.getGwDeviceId());
        subDevice.setProductKey(subDevicePost.getProductKey());
        subDevice.setDeviceType(subDevicePost.getDeviceType());
        subDevice.setDeviceId(subDevicePost.getDeviceId());
        subDevice.setDeviceName(subDevicePost.getDeviceName());
        subDevice.setProtocol4ChildDevice(subDevicePost.getProtocol4ChildDevice());
        // Optional fields are copied only when present, so absent ones keep whatever default
        // SubDevice gives them.
        if (null != subDevicePost.getServerName()) {
            subDevice.setServerName(subDevicePost.getServerName());
        }
        if (null != subDevicePost.getServerId()) {
            subDevice.setServerId(subDevicePost.getServerId());
        }
        if (null != subDevicePost.getSlaveId()) {
            subDevice.setSlaveId(subDevicePost.getSlaveId());
        }
        if (null != subDevicePost.getDisplayNamePath()) {
            subDevice.setDisplayNamePath(subDevicePost.getDisplayNamePath());
        }
        if (null != subDevicePost.getCustom()) {
            try {
                // The parse only proves the text is JSON; the original string, not the parsed
                // object, is stored, and malformed text becomes a PARAM_ERROR GatewayException.
                JSONObject.parseObject(subDevicePost.getCustom());
                subDevice.setCustom(subDevicePost.getCustom());
            }catch (JSONException jsonException){
                log.error("json error",jsonException);
                throw new GatewayException(ErrorCode.PARAM_ERROR, "JSON格式有误");
            }
        }
        // The returned entity is kept because the protocol check may hand back an adjusted object
        // rather than only validating.
        subDevice = ParamsValidate.protocol4ChildDevice(subDevice);
        log.info("参数校验完成：" + subDevice);
        subDeviceService.addSubDevice(subDevice);
    }

    /**
     * Description: 获取已挂载子设备的个数
     */
    @RabbitMqDispatcher(uri = "/gateway/info/subDevice/count", httpMethod = "get")
    public Integer getSubDeviceCount(@NotBlank String gwProductKey, @NotBlank String gwDeviceId) {
        // Counts the sub-devices mounted on one gateway, identified by product key plus device id.
        return subDeviceService.countSubDevice(gwProductKey, gwDeviceId);
    }

    /**
     * Description: 条件查询子设备列表信息
     */
    @RabbitMqDispatcher(uri = "/gateway/info/subDevice", httpMethod = "get")
    public PageHelperResult showSubDeviceList(@Valid SubDeviceGet subDeviceGet) {

        String gwProductKey = subDeviceGet.getGwProductKey();
        String deviceName = subDeviceGet.getDeviceName();
        Integer pageNum = subDeviceGet.getPageNum();
        Integer pageSize = subDeviceGet.getPageSize();
        String gwDeviceId = subDeviceGet.getGwDeviceId();
        Long totalCount;
        // With no name filter, the total covers every sub-device of that gateway.
        if (StringUtils.isEmpty(deviceName)) {
            totalCount = subDeviceRepository.countByGwProductKeyAndGwDeviceId(gwProductKey, gwDeviceId);
        } else {
            boolean valid = ParamsValidate.searchName(deviceName);
            if (!valid) {
                // An invalid search name gives an empty page 1 without touching the repository,
                // echoing the uncapped pageSize.
                return PageHelperResult.build(0L, 1, pageSize, new ArrayList<>());
            }
            // Dots are escaped the same way as in the gateway-model search, e.g. "s.1" becomes
            // "s\.1", and the escaped name is used for both count and fetch.
            deviceName = deviceName.replace(".", "\\.");
            totalCount = subDeviceRepository.countByGwProductKeyAndGwDeviceIdAndDeviceNameLike(gwProductKey, gwDeviceId, deviceName);
        }
        // Limits a page to 100 rows; a request for 150 gets 100.
        if (pageSize >= 100) {
            pageSize = 100;
        }
        // The page number is corrected against the total and the capped size before fetching, and
        // the corrected value is returned with the rows.
        pageNum = PageUtil.pageNumHelp(totalCount, pageSize, pageNum);
        List<SubDevice> subDeviceList = subDeviceService.showSubDevice(pageNum, pageSize, gwProductKey, gwDeviceId, deviceName);
        return PageHelperResult.build(totalCount, pageNum, pageSize, subDeviceList);
    }

    /**
     * Description: 删除子设备信息
     */
    @RabbitMqDispatcher(uri = "/gateway/info/subDevice", httpMethod = "delete")
    public void deleteSubDevice(@NotBlank String[] ids) {
        // All ids are handed to the service as one list, so the delete is made as a single service
        // call.
        subDeviceService.deleteSubDevice(Arrays.asList(ids));
    }

    /**
     * Description: 更新子设备信息
     */
    @RabbitMqDispatcher(uri = "/gateway/info/subDevice", httpMethod = "put")
    public void updateSubDevice(@Valid SubDevicePut subDevicePut) {
        // The update object goes to the service as received, with no extra checks in this method
        // beyond its own constraint annotations.
        subDeviceService.updateSubDevice(subDevicePut);
    }
}
