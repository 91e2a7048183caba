package io.pelnetro.mybatis.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * 子级外键指向的上级：parent 为 null 时为默认项，field 为空时取上级的主键
 */
@Getter
@Setter
public class EntityColumnPublishParent {
    private Class<?> parent;
    private String field;
}
