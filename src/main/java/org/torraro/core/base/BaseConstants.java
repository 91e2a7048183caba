/*
 * Holds shared constants; the private constructor blocks instantiation.
 */
package org.torraro.core.base;

/**
 * 基础常量
 */
public class BaseConstants {
    /**
     * 默认租户ID
     */
    public static final Long DEFAULT_TENANT_ID = 0L;

    private BaseConstants() {
    }
}
