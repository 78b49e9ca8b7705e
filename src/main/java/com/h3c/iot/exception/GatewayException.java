package com.h3c.iot.exception;

/**
 * 网关服务业务异常，code取自ErrorCode
 */
public class GatewayException extends RuntimeException {

    private final int code;

    public GatewayException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
