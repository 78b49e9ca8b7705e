/*
 * Fixed integer result codes for MQTT replies, with getMessage turning a code into its English
 * text.
 */
package com.h3c.iot.exception;

public class MQTTCode {
    public static final int SUCCESS = 200;

    public static final int ERROR_PARAMETER = 1101;

    public static final int ERROR_RELATION = 1102;

    public static final int ERROR_AUTH = 1103;

    //1104 device not found
    public static final int DEVICE_NOT_EXISTED = 1104;

    public static final int ERROR_SERVER = 1500;

    /**
     * Switching on the Integer unboxes it, so a null code throws NullPointerException instead of
     * reaching default. For example, 1104 returns "device not found", while 1105 falls through to
     * "unknow error".
     */
    public static String getMessage(Integer code) {
        switch (code) {
            case SUCCESS:
                return "success";
            case ERROR_PARAMETER:
                return "request parameter error";
            case ERROR_RELATION:
                return "topo relation cannot add by self";
            case ERROR_AUTH:
                return "request auth error";
            case DEVICE_NOT_EXISTED:
                return "device not found";
            case ERROR_SERVER:
                return "request error";
            default:
                return "unknow error";
        }
    }
}
