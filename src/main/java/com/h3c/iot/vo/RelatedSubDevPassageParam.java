/*
 * Three package-private strings, all @NotBlank; Lombok @Data still generates public accessors for
 * them.
 */
package com.h3c.iot.vo;

import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class RelatedSubDevPassageParam {

    @NotBlank
    String gwProductKey;

    @NotBlank
    String gwDeviceId;

    @NotBlank
    String protocol4ChildDevice;

}
