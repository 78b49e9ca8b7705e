/*
 * Empty abstract base with no members; it cannot be instantiated directly.
 */
package com.h3c.iot.entity;

public abstract class Content {
}
