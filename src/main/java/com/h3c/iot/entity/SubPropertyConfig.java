/*
 * Pairs a product key with a property topic, using Lombok-generated accessors.
 */
package com.h3c.iot.entity;

import lombok.Data;

@Data
public class SubPropertyConfig {
    protected String productKey;
    protected String propertyTopic;
}
