/*
 * Marks a child entity's foreign-key field with the parent it points to; it is repeatable, so one
 * field can name several parents.
 */
package org.torraro.mybatis.publish.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 子级的外键字段，指向上级实体
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(PublishParent.List.class)
public @interface PublishParent {
    /**
     * 上级实体类，Void 为默认项，仅在没有匹配的上级时使用
     */
    Class<?> parent() default Void.class;

    /**
     * 上级的字段名，为空时取上级唯一的主键
     */
    String field() default "";

    /**
     * Container Java uses when PublishParent appears more than once on the same field.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        PublishParent[] value();
    }
}
