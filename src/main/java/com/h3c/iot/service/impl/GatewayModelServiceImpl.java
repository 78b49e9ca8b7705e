/*
 * Manages gateway models (product types) for each owner, tying a locally stored record to records
 * held by two remote services reached over REST and to a Kafka message stream. Creation registers
 * a data-format topic for a newly generated gwProductKey, then registers the authentication
 * settings, and only after both succeed inserts the local record. Reads combine the local record
 * with authentication settings fetched back from the remote service. Deletion removes both remote
 * records before the local one, and renaming saves locally and then announces the new name on
 * Kafka.
 */
package com.h3c.iot.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.dto.KafkaUpdateGatewayType;
import com.h3c.iot.entity.GatewayInfo;
import com.h3c.iot.entity.GatewayModel;
import com.h3c.iot.entity.GatewayModelGet;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.kafka.KafkaSender;
import com.h3c.iot.repository.GatewayInfoRepository;
import com.h3c.iot.repository.GatewayModelRepository;
import com.h3c.iot.service.GatewayModelService;
import com.h3c.iot.util.DateUtil;
import com.h3c.iot.util.uuidUtil;
import com.h3c.iot.vo.GatewayModelCRT;
import com.h3c.iot.vo.WebResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service(value = "GatewayModelServiceImpl")
public class GatewayModelServiceImpl implements GatewayModelService {

    private static final Logger log = LoggerFactory.getLogger(GatewayModelServiceImpl.class);

    /**
     * Pool with 2 core and 4 maximum threads, a bounded queue of 100 tasks, and extra threads that
     * idle for 600 seconds before ending. With CallerRunsPolicy, a task submitted while the queue
     * is full and all 4 threads are busy runs on the submitting thread instead of being rejected.
     */
    private static final ExecutorService executorService = new ThreadPoolExecutor(
            2,
            4,
            600L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(100),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * Endpoint URLs injected from configuration. The code appends gwProductKey directly to
     * GATEWAY_MODEL_TOPIC_DELETE and IOTCRTMGR_PRODUCT_DEL, so those values must already end with
     * the separator the remote path needs. For IOTCRTMGR_GATEWAY_GET the code inserts the "/"
     * itself.
     */
    @Value("${GATEWAY_MODEL_TOPIC_CREATE}")
    private String GATEWAY_MODEL_TOPIC_CREATE;
    @Value("${GATEWAY_MODEL_TOPIC_DELETE}")
    private String GATEWAY_MODEL_TOPIC_DELETE;
    @Value("${IOTCRTMGR_PASSWORD}")
    private String IOTCRTMGR_PASSWORD;
    @Value("${IOTCRTMGR_PRODUCT_DEL}")
    private String IOTCRTMGR_PRODUCT_DEL;
    @Value("${IOTCRTMGR_GATEWAY_GET}")
    private String IOTCRTMGR_GATEWAY_GET;

    private final GatewayModelRepository gatewayModelRepository;
    private final GatewayInfoRepository gatewayInfoRepository;
    private final RestTemplate restTemplate;

    private final KafkaSender kafkaSender;


    @Autowired
    public GatewayModelServiceImpl(final RestTemplate restTemplate,
                                   final GatewayModelRepository gatewayModelRepository,
                                   final GatewayInfoRepository gatewayInfoRepository,
                                   final KafkaSender kafkaSender) {
        this.restTemplate = restTemplate;
        this.gatewayModelRepository = gatewayModelRepository;
        this.gatewayInfoRepository = gatewayInfoRepository;
        this.kafkaSender = kafkaSender;
    }

    /**
     * The steps run in a fixed order: duplicate check, key generation, topic registration, auth
     * registration, then the local insert. A failure at the topic step leaves nothing behind to
     * undo. A failure at the auth step deletes the topic first. The returned object keeps the auth
     * settings, while the stored entity has them cleared.
     */
    @Override
    public GatewayModelCRT createGatewayModel(GatewayModel gatewayModel) {

        GatewayModel gatewayModelTem = this.gatewayModelRepository.findByOwnerAndGatewayType(gatewayModel.getOwner(),
                gatewayModel.getGatewayType());
        // Names are unique only within one owner, so the same gatewayType under a different owner
        // passes this check.
        if (gatewayModelTem != null) {
            throw new GatewayException(ErrorCode.DUPLICATE_NAME, "该型号名已经存在");
        }
        // The key is generated before any remote call, because both requests and the rollback
        // delete below all refer to it.
        gatewayModel.setGwProductKey(uuidUtil.genGwProductKey());

        /**
         *  向业务层发送数据格式 topic
         */

        JSONObject requestBodyTopic = new JSONObject();
        requestBodyTopic.put("gwProductKey", String.valueOf(gatewayModel.getGwProductKey()));
        requestBodyTopic.put("dataFormat", String.valueOf(gatewayModel.getDataFormat()));

        try {
            WebResponse webResponse = restTemplate.postForObject(GATEWAY_MODEL_TOPIC_CREATE, requestBodyTopic,
                    WebResponse.class);
            // A non-zero code means the remote call failed. The GatewayException thrown here is
            // not a RestClientException, so it passes the catch below unchanged and keeps its
            // IOTSDKSERVERMGR_ERROR code.
            if (webResponse.getCode() != 0) {
                throw new GatewayException(ErrorCode.IOTSDKSERVERMGR_ERROR, webResponse.getMessage());
            }
        } catch (final RestClientException restClientException) {
            log.error("http error", restClientException);
            throw new GatewayException(ErrorCode.SERVER_ERROR, "topic生成失败");
        }

        /**
         *  向业务层发送认证方式
         */
        JSONObject requestBodyCrt = new JSONObject();
        requestBodyCrt.put("gwProductKey", String.valueOf(gatewayModel.getGwProductKey()));
        requestBodyCrt.put("authLevel", String.valueOf(gatewayModel.getAuthLevel()));
        requestBodyCrt.put("authType", String.valueOf(gatewayModel.getAuthMethod()));
        // Unlike the other fields, regNum is put as-is rather than converted with String.valueOf,
        // so the JSON carries its native value.
        requestBodyCrt.put("regNum", gatewayModel.getRegNum());


        // Both a non-zero answer and a RestClientException from this call delete the topic,
        // because the topic for this key was already created.
        try {
            WebResponse passwordResponse = restTemplate.postForObject(IOTCRTMGR_PASSWORD,
                    requestBodyCrt, WebResponse.class);
            // The GatewayException thrown on this branch bypasses the RestClientException catch,
            // so the topic is deleted only once. The remote service's own code and message become
            // the error returned to the caller.
            if (0 != passwordResponse.getCode()) {
                log.info("认证微服务错误信息：" + passwordResponse.toString());
                restTemplate.delete(GATEWAY_MODEL_TOPIC_DELETE + gatewayModel.getGwProductKey());
                throw new GatewayException(passwordResponse.getCode(), passwordResponse.getMessage());
            }
        } catch (final RestClientException e) {
            log.error("http error", e);
            //如果认证微服务失败了，则删除之前创建的topic
            restTemplate.delete(GATEWAY_MODEL_TOPIC_DELETE + gatewayModel.getGwProductKey());
            throw new GatewayException(ErrorCode.SERVER_ERROR, "认证微服务异常");
        }


        // The creation time is set only after both remote registrations have succeeded,
        // immediately before the record is stored.
        gatewayModel.setCreateTime(DateUtil.getDate());

        /**
         *  保存信息到mongodb中
         */

        GatewayModelCRT gatewayModelCRT = new GatewayModelCRT();
        gatewayModelCRT.setGwProductKey(gatewayModel.getGwProductKey());
        gatewayModelCRT.setAuthLevel(gatewayModel.getAuthLevel());
        gatewayModelCRT.setAuthMethod(gatewayModel.getAuthMethod());
        gatewayModelCRT.setProtocolType(gatewayModel.getProtocolType());

        // The stored record does not keep regNum or the auth settings. getGatewayModel fills them
        // in again from the auth service on every read.
        gatewayModel.setRegNum(null);
        gatewayModel.setAuthLevel(null);
        gatewayModel.setAuthMethod(null);

        this.gatewayModelRepository.insert(gatewayModel);

        return gatewayModelCRT;
    }

    /**
     * pageNum counts from 1. For example, pageNum 2 with pageSize 10 becomes page index 1, which
     * holds items 11–20 in descending id order. pageNum 0 gives index -1, which PageRequest
     * rejects. An empty gatewayType lists every model of the owner; otherwise a like-match on the
     * type is used. The result exposes only key, type and creation time, and is an empty list when
     * nothing matches.
     */
    @Override
    public List<GatewayModelGet> showGatewayModel(int pageNum, int pageSize, String owner, String gatewayType) {
        List<GatewayModelGet> gatewayModelGetList = new ArrayList<>();

        Sort sort = Sort.by(Sort.Order.desc("id"));
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, sort);
        List<GatewayModel> gatewayModelList;

        if (StringUtils.isEmpty(gatewayType)) {
            gatewayModelList = this.gatewayModelRepository.findByOwner(owner, pageable).getContent();

        } else {
            gatewayModelList = this.gatewayModelRepository
                    .findByOwnerAndGatewayTypeIsLike(owner, gatewayType, pageable).getContent();
        }

        if (gatewayModelList.size() != 0) {
            for (GatewayModel gatewayModelEntity : gatewayModelList) {
                GatewayModelGet gatewayModelGet = new GatewayModelGet();
                gatewayModelGet.setGwProductKey(gatewayModelEntity.getGwProductKey());
                gatewayModelGet.setGatewayType(gatewayModelEntity.getGatewayType());
                gatewayModelGet.setCreateTime(gatewayModelEntity.getCreateTime());
                gatewayModelGetList.add(gatewayModelGet);
            }

        }
        return gatewayModelGetList;
    }

    /**
     * Deletion happens only when no GatewayInfo references the key. The auth product record is
     * deleted first, then the topic, then the local record. A RestClientException from either
     * remote call stops the method before the local delete.
     */
    @Override
    public void deleteGatewayModel(String gwProductKey, String owner) {

        GatewayModel gatewayModel = this.gatewayModelRepository
                .findByGwProductKeyAndOwner(gwProductKey, owner);

        if (gatewayModel == null) {
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该型号不存在");

        }

        // Gateways are looked up by key alone, without the owner, so any gateway that uses this
        // key blocks deletion.
        List<GatewayInfo> gatewayInfoList = this.gatewayInfoRepository.findByGwProductKey(gwProductKey);
        if (gatewayInfoList == null || gatewayInfoList.size() == 0) {
            try {
                this.restTemplate.delete(IOTCRTMGR_PRODUCT_DEL + gwProductKey);
                this.restTemplate.delete(GATEWAY_MODEL_TOPIC_DELETE + gwProductKey);
            } catch (final RestClientException e) {
                log.error("http error", e);
                throw new GatewayException(ErrorCode.SERVER_ERROR, "认证微服务异常");
            }
            this.gatewayModelRepository.deleteGatewayModelByGwProductKey(gwProductKey);
        } else {
            throw new GatewayException(ErrorCode.EXISTED_DEVICE, "该型号下存在网关，无法删除");
        }

    }

    /**
     * The local record must exist for this owner before the auth service is asked for its
     * settings. The "data" object is read from the JSON text of webResponse.toString(). The remote
     * "authType" is copied into authMethod. regNum is filled only when authLevel is "device": for
     * example, "total":"5" gives regNum 5, and any other level leaves it null.
     */
    @Override
    public GatewayModel getGatewayModel(String gwProductKey, String owner) {
        GatewayModel gatewayModel = this.gatewayModelRepository.findByGwProductKeyAndOwner(gwProductKey, owner);
        if (gatewayModel == null) {
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该型号不存在");
        }
        WebResponse webResponse;

        try {
            webResponse = this.restTemplate.getForObject(IOTCRTMGR_GATEWAY_GET + "/" + gwProductKey,
                    WebResponse.class
            );
            // A non-zero remote code is passed through as the thrown error's code. As in
            // createGatewayModel, this exception is not caught by the RestClientException handler.
            if (webResponse.getCode() != 0) {
                log.info("webResponse  " + webResponse.getCode() + "...data:" + webResponse.getMessage());
                throw new GatewayException(webResponse.getCode(), webResponse.getMessage());
            }

        } catch (final RestClientException e) {
            throw new GatewayException(ErrorCode.SERVER_ERROR, "认证微服务异常");
        }

        JSONObject jsonObject = JSONObject.parseObject(webResponse.toString()).getJSONObject("data");

        String authLevel = jsonObject.getString("authLevel");
        String authMethod = jsonObject.getString("authType");
        log.info("authLevel:" + authLevel + ",authMethod:" + authMethod);

        gatewayModel.setAuthLevel(authLevel);
        gatewayModel.setAuthMethod(authMethod);
        gatewayModel.setRegNum(null);

        if (authLevel.equals("device")) {
            int regNum = Integer.parseInt(jsonObject.getString("total"));
            gatewayModel.setRegNum(regNum);
        }
        return gatewayModel;
    }

    /**
     * Three lookups decide the outcome. If the model already has this name, it is returned as-is
     * with no save and no message. Next, the new name must not belong to another model of the
     * owner. Finally, the model itself must exist. Only after these checks is the type saved and
     * the change published.
     */
    @Override
    public GatewayModel updateGatewayModel(String gwProductKey, String gatewayType, String owner) {

        // 如果查询结果不为null, 说明名字没有更改
        GatewayModel gatewayModel = this.gatewayModelRepository
                .findByGwProductKeyAndGatewayTypeAndOwner(gwProductKey, gatewayType, owner);
        if (gatewayModel != null) {
            return gatewayModel;
        }

        // 当前用户下，当前型号已经存在
        gatewayModel = this.gatewayModelRepository
                .findByOwnerAndGatewayType(owner, gatewayType);
        if (gatewayModel != null) {
            throw new GatewayException(ErrorCode.DUPLICATE_NAME, "该型号名已经存在");
        }

        // 根据gwProductKey和owner来查找， 如果为空则报错
        gatewayModel = this.gatewayModelRepository.findByGwProductKeyAndOwner(gwProductKey, owner);
        if (gatewayModel == null) {
            throw new GatewayException(ErrorCode.NOT_EXISTED, "该型号不存在");
        }

        // 保存gatewayType
        gatewayModel.setGatewayType(gatewayType);
        gatewayModel = this.gatewayModelRepository.save(gatewayModel);

        //传递给其他微服务

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gwProductKey", gwProductKey);
        jsonObject.put("gatewayType", gatewayType);

        // The whole envelope, including a copy of the topic name and the gwProductKey/gatewayType
        // payload, is serialized to one JSON string. It is sent only after the save, so the stored
        // rename is already in place when the message goes out.
        KafkaUpdateGatewayType kafkaUpdateGatewayType = new KafkaUpdateGatewayType();
        kafkaUpdateGatewayType.setTopic("iotgatewaygmmgr2updateGatewayModel");
        kafkaUpdateGatewayType.setMessage(jsonObject);

        kafkaSender.send("iotgatewaygmmgr2updateGatewayModel", JSONObject.toJSONString(kafkaUpdateGatewayType));

        return gatewayModel;
    }

}
