package org.torraro.mybatis.publish.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 支持发布的实体
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Publish {
    /**
     * 已发布表名，默认为 &lt;表名&gt;_publish
     */
    String tableName() default "";

    /**
     * 上级实体类，为空时为一级实体类
     */
    Class<?>[] parent() default {};
}
