/*
 * Carries paging numbers and gateway strings; Lombok @Data generates the accessors.
 */
package com.h3c.iot.vo;

import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Data
public class DisplaySubDevicePassageParam {

    /**
     * Unconstrained, so a null or blank name passes validation.
     */
    String serverName;

    @NotNull
    Integer pageNum;

    @NotNull
    Integer pageSize;

    @NotBlank
    String gwProductKey;

    @NotBlank
    String gwDeviceId;

    @NotBlank
    String protocol4ChildDevice;


}
