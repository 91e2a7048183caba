/*
 * The two states a draft's publish-status field can hold.
 */
package org.torraro.mybatis.publish.constant;

/**
 * 草稿的发布状态
 */
public enum PublishStatusValue {
    UNPUBLISHED, PUBLISHED
}
