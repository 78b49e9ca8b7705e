package com.h3c.iot.bo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 子设备终端型号配置
 */
@Data
public class Model implements Serializable {

    private Profile profile;
    private List<JSONObject> properties;

    public Profile instanceProfile(String productKey) {
        return new Profile(productKey);
    }

    @Data
    private class Profile implements Serializable {

        private String productKey;

        public Profile(String productKey) {
            this.productKey = productKey;
        }
    }
}
