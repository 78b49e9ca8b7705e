/*
 * Handles gateway-model create, paged search, get, update and delete requests that arrive as
 * RabbitMQ-dispatched routes. Every handler reads the caller's name from the session JSON at
 * cas_user.user and uses it as the owner, so each query and change is scoped to that user. Create
 * and update check fields through ParamsValidate before delegating to GatewayModelService. The
 * paged search counts matches through GatewayModelRepository first, so the page number can be
 * adjusted against the total before the service fetches the page.
 */
package com.h3c.iot.controller;

import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.rabbitmq.annotation.RabbitMqDispatcher;
import com.cdapp.common.rabbitmq.bean.KongMqRequest;
import com.h3c.iot.entity.GatewayModel;
import com.h3c.iot.entity.GatewayModelGet;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.repository.GatewayModelRepository;
import com.h3c.iot.service.GatewayModelService;
import com.h3c.iot.util.PageHelperResult;
import com.h3c.iot.util.PageUtil;
import com.h3c.iot.util.ParamsValidate;
import com.h3c.iot.vo.GatewayModelCRT;
import com.h3c.iot.vo.GatewayModelPutVo;

import java.util.ArrayList;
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
public class GatewayModelController {
    private static final Logger log = LoggerFactory.getLogger(GatewayModelController.class);
    private final GatewayModelService gatewayModelService;
    private final GatewayModelRepository gatewayModelRepository;

    /**
     * The qualifier picks the service bean registered under the name GatewayModelServiceImpl.
     */
    @Autowired
    public GatewayModelController(@Qualifier("GatewayModelServiceImpl") GatewayModelService gatewayModelService,
                                  GatewayModelRepository gatewayModelRepository) {
        this.gatewayModelService = gatewayModelService;
        this.gatewayModelRepository = gatewayModelRepository;
    }

    /**
     * @description:注册网关型号
     */
    @RabbitMqDispatcher(uri = "/gateway/model", httpMethod = "post")
    public GatewayModelCRT createGatewayModel(@Valid GatewayModel gatewayModel, KongMqRequest kongMqRequest) {
        //参数校验
        ParamsValidate.regexName(gatewayModel.getGatewayType());
        // Each ParamsValidate call checks one field; failures surface from inside ParamsValidate,
        // so the order here decides which error the caller sees first.
        ParamsValidate.authLevel(gatewayModel.getAuthLevel());
        ParamsValidate.authMethod(gatewayModel.getAuthMethod());
        ParamsValidate.dataFormat(gatewayModel.getDataFormat());
        ParamsValidate.accessType(gatewayModel.getAccessType());
        ParamsValidate.protocolType(gatewayModel.getProtocolType());
        //校验gatewayIdType，gatewayIdLen，idFormat
        if (!ParamsValidate.regexGatewayIdType(gatewayModel.getGatewayIdType(), gatewayModel.getGatewayIdLen(), gatewayModel.getIdFormat())) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "网关标识类型或长度错误");
        }
        String session = kongMqRequest.getSession();
        // The session is a JSON string whose cas_user object carries user; a session lacking
        // cas_user makes the getString call throw instead of returning a validation error.
        String cas_user = JSONObject.parseObject(session).getJSONObject("cas_user").getString("user");
        log.info("owner------" + cas_user);
        // The owner always comes from the session, replacing any owner value sent in the request
        // body.
        gatewayModel.setOwner(cas_user);
        return gatewayModelService.createGatewayModel(gatewayModel);
    }

    /**
     * @ Description: 分页查询网关型号
     */
    @RabbitMqDispatcher(uri = "/gateway/model", httpMethod = "get")
    public PageHelperResult showGatewayModel(String gatewayType,
                                             int pageNum,
                                             int pageSize,
                                             KongMqRequest kongMqRequest) {
        String session = kongMqRequest.getSession();
        String owner = JSONObject.parseObject(session).getJSONObject("cas_user").getString("user");
        Long totalCount;
        // With no search text, the count covers all of the owner's models, and the service
        // receives the empty gatewayType as given.
        if (StringUtils.isEmpty(gatewayType)) {
            totalCount = gatewayModelRepository.countByOwner(owner);
        } else {
            boolean valid = ParamsValidate.searchName(gatewayType);
            if (!valid) {
                // Search text rejected by ParamsValidate.searchName yields an empty page 1 with no
                // repository query; pageSize here is echoed before the 100 cap below.
                return PageHelperResult.build(0L, 1, pageSize, new ArrayList<>());
            }
            // Each dot becomes a backslash-dot, so "gw.v2" becomes "gw\.v2" and the dot is matched
            // literally; the escaped text feeds both the count and the page query so both agree.
            gatewayType = gatewayType.replace(".", "\\.");
            totalCount = gatewayModelRepository.countByOwnerAndGatewayTypeLike(owner, gatewayType);
        }
        // Caps the page size, e.g. a request for 250 rows gets 100.
        if (pageSize >= 100) {
            pageSize = 100;
        }
        // The page number is adjusted against the total and the capped size, and the adjusted
        // number is what the result reports.
        pageNum = PageUtil.pageNumHelp(totalCount, pageSize, pageNum);
        List<GatewayModelGet> gatewayModelList = gatewayModelService.showGatewayModel(pageNum, pageSize, owner, gatewayType);
        return PageHelperResult.build(totalCount, pageNum, pageSize, gatewayModelList);
    }

    /**
     * @description:删除网关型号
     */
    @RabbitMqDispatcher(uri = "/gateway/delmodel", httpMethod = "delete")
    public void deleteGatewayModel(@NotBlank String gwProductKey, KongMqRequest kongMqRequest) {
        String owner = JSONObject.parseObject(kongMqRequest.getSession()).getJSONObject("cas_user").getString("user");
        // Passing the owner lets the service limit deletion to models that belong to the session
        // user.
        gatewayModelService.deleteGatewayModel(gwProductKey, owner);
    }

    /**
     * @description:查询网关型号(根据gwProductKey)
     */
    @RabbitMqDispatcher(uri = "/gateway/getmodel", httpMethod = "get")
    public GatewayModel getGatewayModel(@NotBlank String gwProductKey, KongMqRequest kongMqRequest) {
        String owner = JSONObject.parseObject(kongMqRequest.getSession()).getJSONObject("cas_user").getString("user");
        return gatewayModelService.getGatewayModel(gwProductKey, owner);
    }

    /**
     * @description:更新网关型号(根据gwProductKey)
     */
    @RabbitMqDispatcher(uri = "/gateway/updatemodel", httpMethod = "put")
    public GatewayModel updateGatewayModel(@Valid GatewayModelPutVo gatewayModelPutVo, KongMqRequest kongMqRequest) {
        String session = kongMqRequest.getSession();
        String owner = JSONObject.parseObject(session).getJSONObject("cas_user").getString("user");
        // Only the new gatewayType is checked here; the key and owner go to the service unchanged.
        ParamsValidate.regexName(gatewayModelPutVo.getGatewayType());
        return gatewayModelService.updateGatewayModel(gatewayModelPutVo.getGwProductKey(), gatewayModelPutVo.getGatewayType(), owner);
    }
}
