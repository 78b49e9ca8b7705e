/*
 * Spring Data stores this class in the Mongo collection sub_property_modbus_config. It holds one
 * property's Modbus mapping: register address, scaling formula, operation type, polling and
 * trigger values, and a nested original data type whose specs hold a register count plus the
 * reverseRegister and swap flags.
 */
package com.h3c.iot.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @description: modbus的modbus_mapping属性
 */
@Data
@Document("sub_property_modbus_config")
@EqualsAndHashCode(callSuper=false)
public class SubPropertyModbusConfig extends SubPropertyConfig {
    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String id;

    private OriginalDataType originalDataType;

    //寄存器地址
    private String registerAddress;

    //转换公式
    private String scaling;

    //数据操作方式
    private String operateType;

    private Long pollingType;

    private String trigger;


    @Data
    private class Specs {
        private Integer registerCount;

        private Boolean reverseRegister;

        private Boolean swap;
    }

    @Data
    private class OriginalDataType {
        private Specs specs;

        private String type;
    }
}
