/*
 * Handles topology requests that a gateway sends about its sub-devices: add binds known
 * sub-devices to the gateway, delete unbinds them, and get lists the ones that are bound. The
 * action comes from topo_action, and the gateway comes from gwProductKey and gwDeviceId in the
 * JSON body. Every reply reuses the parsed request object: params is replaced with the result,
 * code and message are set, and the object is sent through RabbitUtil to the manage_reply topic,
 * mostly by replyInfo. Validation failures reply and return normally, while exceptions reply with
 * an error code and then reject the message without requeue.
 */
package com.h3c.iot.rabbitmq;

import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.dto.DeviceParamDetail;
import com.h3c.iot.dto.TopoDeviceParam;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.exception.MQTTCode;
import com.h3c.iot.repository.SubDeviceRepository;
import com.h3c.iot.service.SubDeviceService;
import com.h3c.iot.util.RabbitUtil;
import com.h3c.iot.vo.WebResponse;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description: 子设备管理消息监听 <br>
 * Topic: iotsdkservermgr_topo/manage <br>
 */

/**
 * 规则：topo增加或删除时给出回应包,查询时server端回一个，SDK端接收到后处理
 */
@Component

public class SubTopoListener {

    private static final Logger log = LoggerFactory.getLogger(SubTopoListener.class);
    private final SubDeviceService subDeviceService;
    private final SubDeviceRepository subDeviceRepository;

    @Autowired
    public SubTopoListener(SubDeviceService subDeviceService,
                           SubDeviceRepository subDeviceRepository) {
        this.subDeviceService = subDeviceService;
        this.subDeviceRepository = subDeviceRepository;
    }

    /**
     * 监听子设备的topo接收数据Topic::iotsdkservermgr_topo/manage
     */
    @RabbitListener(queues = "iotsdkservermgr_topo/manage")
    public void manageTopo(Channel channel, Message message) throws IOException {
        // The body is decoded with the platform default charset, both for this log line and for
        // parsing.
        log.info("listen to iotsdkservermgr_topo/manage" + new String(message.getBody()));
        // SubDeviceList stays empty until add finds matches, so replies sent before that point
        // carry an empty params array.
        List<SubDevice> SubDeviceList = new ArrayList<>();
        List<SubDevice> SubDeviceListRes = new ArrayList<>();
        JSONObject data = JSONObject.parseObject(new String(message.getBody()));
        /*
         * 拿到网关的两个参数
         */
        String gwProductKey = data.getString("gwProductKey");
        // Both gateway keys are read before topo_action is checked, and either one is null if
        // absent from the body.
        String gwDeviceId = data.getString("gwDeviceId");

        // A body without topo_action gets no reply and is acknowledged as handled.
        if (!data.containsKey("topo_action")) {
            log.error("不是约定好的消息，不被处理");
            return;
        }
        switch (data.getString("topo_action")) {
            /*
             * topo_action_add
             */
            case "add":
                // The unchecked cast only checks that params is a List. An element that is not a
                // JSON object fails with ClassCastException when iterated, and a missing params
                // fails with NullPointerException, which is answered as a server error.
                try {
                    // 拿到List<JSONObject>集合
                    List<JSONObject> paramsList = (List<JSONObject>) data.get("params");

                    /*
                     * 对传过来的子设备数据进行校验
                     */
                    for (JSONObject param : paramsList) {
                        // An entry that lacks any one of the four keys fails the whole request
                        // before anything is looked up or saved.
                        if (
                                !param.containsKey("deviceId") ||
                                        !param.containsKey("productKey") ||
                                        !param.containsKey("timestamp") ||
                                        !param.containsKey("clientId")) {
                            replyInfo(data, MQTTCode.ERROR_PARAMETER);  //fail,字段错误
                            return;
                        }
                    }
                    // 将params转换为DeviceParamDetail列表
                    List<DeviceParamDetail> deviceParamDetails = WebResponse.formToPj(paramsList, DeviceParamDetail.class);
                    // 用子设备列表替换params
                    data.replace("params", SubDeviceList);
                    // params was just replaced (the key exists) with the still-empty
                    // SubDeviceList, so this failure reply and the ones after it carry an empty
                    // list. The next check refuses only a single-entry request that names the
                    // gateway itself.
                    if (deviceParamDetails == null) {
                        replyInfo(data, MQTTCode.ERROR_PARAMETER);  //fail,字段错误
                        return;
                    }
                    //判断是否为网关添加自身
                    if (deviceParamDetails.size() == 1 && deviceParamDetails.get(0).getProductKey().equals(gwProductKey)
                            && deviceParamDetails.get(0).getDeviceId().equals(gwDeviceId)) {
                        //网关添加自己是不允许的
                        replyInfo(data, MQTTCode.ERROR_RELATION);
                        return;
                    }
                    for (DeviceParamDetail deviceParamDetail : deviceParamDetails) {
                        String productKey = deviceParamDetail.getProductKey();
                        String deviceId = deviceParamDetail.getDeviceId();
                        String clientId = deviceParamDetail.getClientId();
                        // clientId must be productKey and deviceId joined by &. For example,
                        // productKey pk1 and deviceId d7 need clientId pk1&d7, and one mismatch
                        // fails the whole request.
                        String clientIdstr = productKey + "&" + deviceId;
                        // clientId须为productKey&deviceId
                        if (!clientId.equals(clientIdstr)) {
                            replyInfo(data, MQTTCode.ERROR_PARAMETER);
                            return ;
                        }
                    }
                    // subDeviceList,之后进行的返回Data为subDeviceList
                    SubDeviceList = subDeviceService.findByProductKeyAndDeviceId(deviceParamDetails);
                    // 用子设备列表替换params
                    data.replace("params", SubDeviceList);
                    // server返回参数subDeviceList为空或长度为零
                    if (SubDeviceList == null || SubDeviceList.size() == 0) {
                        log.info("===========页面上没有添加过设备===========");
                        replyInfo(data, MQTTCode.ERROR_PARAMETER);  //fail,当前无可用产品
                        return;
                    }
                    //添加子设备成功
                    subDeviceService.saveSubDevices(SubDeviceList, gwProductKey, gwDeviceId);
                    // Only the sub-devices the service found were saved and are listed in params,
                    // so the list can be shorter than the request; if none were found,
                    // ERROR_PARAMETER was replied above.
                    replyInfo(data, MQTTCode.SUCCESS);
                    log.info("step(2)==========>>成功添加topo关系：" + SubDeviceList.size());
                } catch (ClassCastException c) {
                    // replyInfo runs before the throw, so the gateway still gets an answer; the
                    // exception then makes the container reject the message without requeue.
                    replyInfo(data, MQTTCode.ERROR_PARAMETER);  //fail
                    log.error("Cast error!", c);
                    throw new AmqpRejectAndDontRequeueException(c);
                } catch (Exception e) {
                    replyInfo(data, MQTTCode.ERROR_SERVER); //unknown error
                    log.error("添加topo失败！", e);
                    throw new AmqpRejectAndDontRequeueException(e);
                }
                break;
            /*
             * topo_action_delete
             */
            case "delete":
                log.info("delete topo ");
                // params is set to the empty SubDeviceList with put before any check, which also
                // adds the key if the request lacked it, so every reply before the deletion
                // carries an empty list.
                try {  //1.判段其产品密钥不合法 成功和不成功的规则 2数据库中查不到
                    // 拿到List<JSONObject>集合  解析这个数据data 根据topic来
                    List<JSONObject> paramsList = (List<JSONObject>) data.get("params");
                    // 拿到List<TopoDeviceParam>集合
                    List<TopoDeviceParam> deviceParamList = WebResponse.formToPj(paramsList, TopoDeviceParam.class);
                    //用JSONObject表示data  key:"params"  value:SubDeviceList
                    data.put("params", SubDeviceList);
                    // 2.1 SDK层传过来 list为空直接返回
                    if (deviceParamList == null) {
                        replyInfo(data, MQTTCode.ERROR_PARAMETER); //请求字段错误或不存在
                        return;
                    }

                    //2.2 数据库中没有的 直接返回
                    for (TopoDeviceParam deviceParam : deviceParamList) {
                        // The lookup uses only the product key and device id, not the gateway. The
                        // loop stops at the first device that exists, so the code ends as SUCCESS
                        // if any entry exists and as DEVICE_NOT_EXISTED only if all are missing:
                        // [missing, present] gives SUCCESS, and [missing, missing] gives
                        // DEVICE_NOT_EXISTED.
                        SubDevice subDevice = subDeviceRepository.findByProductKeyAndDeviceId(
                                deviceParam.getProductKey(), deviceParam.getDeviceId());
                        if (subDevice != null) {
                            /*
                             * 产品密钥存在处理
                             */
                            data.put("code", MQTTCode.SUCCESS);
                            data.put("message", MQTTCode.getMessage(MQTTCode.SUCCESS));
                            break;  // 跳出循环
                        }
                        data.put("code", MQTTCode.DEVICE_NOT_EXISTED);  //子设备不存在
                        data.put("message", MQTTCode.getMessage(MQTTCode.DEVICE_NOT_EXISTED));
                    }
                    //2.3 出现1104  走ex_direct主题发送报文
                    if (data.getInteger("code").equals(MQTTCode.DEVICE_NOT_EXISTED)) {
                        // The loop already set code and message, so the reply is sent directly
                        // instead of through replyInfo, which would overwrite them.
                        RabbitUtil.send("ex_direct",
                                "iotsdkservermgr_topo/manage_reply",
                                data);
                        return;
                    }
                    // The service deletes within this gateway and returns the deleted entries as
                    // maps, which become params; a null or empty result is answered with
                    // ERROR_PARAMETER.
                    List<Map> delSuccess = subDeviceService.deleteBySubDevices(gwProductKey, gwDeviceId, deviceParamList);
                    data.replace("params", delSuccess);
                    if (delSuccess == null || delSuccess.size() == 0) {
                        replyInfo(data, MQTTCode.ERROR_PARAMETER);  //fail
                        return;
                    }

                    // 返回给sdk端
                    log.info("step(2)==========>>删除topo成功：" + delSuccess.size());
                    replyInfo(data, MQTTCode.SUCCESS);  //success
                } catch (ClassCastException c) {
                    replyInfo(data, MQTTCode.ERROR_PARAMETER);  //fail
                    log.error("cast error!", c);
                    throw new AmqpRejectAndDontRequeueException(c);
                } catch (Exception e) {
                    replyInfo(data, MQTTCode.ERROR_SERVER);  //unknown error
                    log.error("删除topo异常", e);
                    throw new AmqpRejectAndDontRequeueException(e);
                }
                break;
            /*
             * topo_action_get
             */
            case "get":
                List<TopoDeviceParam> topoDeviceParamList = new ArrayList<>(); //prodectkey,deviceID
                try {
                    /*
                     * 上传的参数为空时查询网关下全部子设备
                     */
                    List<JSONObject> paramsList = (List<JSONObject>) data.get("params");
                    // An absent or empty params asks for every sub-device under the gateway.
                    if (paramsList == null || paramsList.size() == 0) {
                        SubDeviceListRes = subDeviceRepository.findByGwProductKeyAndGwDeviceId(
                                gwProductKey, gwDeviceId);
                    } else {
                        for (JSONObject param : paramsList) {
                            String deviceId = param.getString("deviceId");
                            String productKey = param.getString("productKey");
                            // 根据上传的两个关键字段返回对应的子设备
                            SubDeviceList = subDeviceRepository
                                    .findByGwProductKeyAndGwDeviceIdAndProductKeyAndDeviceId(
                                            gwProductKey, gwDeviceId, productKey, deviceId);
                            // Each lookup is limited to this gateway, and only the first match per
                            // entry is kept. Entries without a match are dropped silently, so the
                            // result may be shorter than the request.
                            if (SubDeviceList == null || SubDeviceList.size() == 0) {
                                continue;
                            }
                            SubDeviceListRes.add(SubDeviceList.get(0));
                        }
                    }
                    /*
                     * SubDeviceListRes 为subDevice集合，以TopoDeviceParam集合形式封装
                     */
                    if ((SubDeviceListRes == null || SubDeviceListRes.size() == 0)) {
                        // When nothing is found, the reply carries an empty params and
                        // ERROR_PARAMETER; code and message are set here and sent below, not
                        // through replyInfo.
                        data.replace("params", SubDeviceListRes);
                        data.put("code", MQTTCode.ERROR_PARAMETER);  //fail
                        data.put("message", MQTTCode.getMessage(MQTTCode.ERROR_PARAMETER)); //字段报错或不存在
                    } else {
                        /*
                         * 遍历SubDeviceListRes集合，取每个子设备的productKey和deviceId封装返回
                         */
                        for (SubDevice subDevice : SubDeviceListRes) {
                            // Only the productKey and deviceId of each sub-device go into the
                            // reply, not the full row.
                            TopoDeviceParam topoDeviceParam = new TopoDeviceParam();
                            topoDeviceParam.setProductKey(subDevice.getProductKey());
                            topoDeviceParam.setDeviceId(subDevice.getDeviceId());
                            topoDeviceParamList.add(topoDeviceParam);
                        }
                        data.put("code", MQTTCode.SUCCESS);
                        data.put("message", MQTTCode.getMessage(MQTTCode.SUCCESS));
                        data.replace("params", topoDeviceParamList);
                    }
                    RabbitUtil.send("ex_direct",
                            "iotsdkservermgr_topo/manage_reply",
                            data);
                    // On the path where nothing is found, topoDeviceParamList is still empty, so
                    // this line logs 0.
                    log.info("step(2)==========>>获取topo关系，子设备数量" + topoDeviceParamList.size());
                } catch (ClassCastException c) {
                    replyInfo(data, MQTTCode.ERROR_PARAMETER);
                    log.error("cast error!", c);
                    throw new AmqpRejectAndDontRequeueException(c);
                } catch (Exception e) {
                    replyInfo(data, MQTTCode.ERROR_SERVER);  //unknown error
                    log.error("获取topo失败", e);
                    throw new AmqpRejectAndDontRequeueException(e);
                }
                break;
            default:
                // An unknown action gets no reply, and the message is acknowledged.
                log.info("参数错误");

        }
    }

    private void replyInfo(JSONObject data, Integer code) {
        // Mutates the caller's data in place, so the reply echoes every request field apart from
        // code, message and whatever params was replaced with. The message is the text that
        // MQTTCode.getMessage gives for the code.
        data.put("code", code);
        data.put("message", MQTTCode.getMessage(code));
        RabbitUtil.send("ex_direct",
                "iotsdkservermgr_topo/manage_reply",
                data);
    }
}
