package com.h3c.iot.vo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他微服务的应答：code为0表示成功
 */
@Data
public class WebResponse {
    private int code;
    private String message;
    private Object data;

    /**
     * JSONObject列表转为clazz列表；列表为空或有一项转换失败时返回null
     */
    public static <T> List<T> formToPj(List<JSONObject> list, Class<T> clazz) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<T> result = new ArrayList<>();
        try {
            for (JSONObject item : list) {
                result.add(item.toJavaObject(clazz));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return result;
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }
}
