/*
 * A Content subtype wrapping one fastjson JSONObject; Lombok generates accessors and toString.
 */
package com.h3c.iot.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class SubDevPassageCustomize extends Content {
    private JSONObject customJson;
}
