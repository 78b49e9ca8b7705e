package com.h3c.iot.util;

import java.util.UUID;

public class uuidUtil {

    public static String genGwProductKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
