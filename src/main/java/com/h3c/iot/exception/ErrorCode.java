package com.h3c.iot.exception;

public interface ErrorCode {
    /**
     * Codes are grouped by range: 1xxx are client errors, 3xxx are server and dependency errors,
     * and 0 means success.
     */
    int SUCCESS = 0;

    /*** 1xxx client error. ***/
    //1100  数据名称重复
    int DUPLICATE_NAME = 1100;

    /*** 1200 already exist, such as serial number already existed. */
    int EXISTED_DEVICE = 1200;

    /***  1300 not existed or set wrong. */
    int NOT_EXISTED = 1300;

    /** 3300 parameter error. */
    int PARAM_ERROR = 3300;

    /** 3400 MongoDB error. */
    int MONGODB_ERROR = 3400;

    /** 3700 iotcrt error. */
    int IOTCRT_ERROR = 3700;

    //3800 error code about iotsdkservermgr
    int IOTSDKSERVERMGR_ERROR = 3800;

    /**  3900 common server error **/
    int SERVER_ERROR = 3900;
}
