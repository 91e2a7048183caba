/*
 * Maps one entity field to its column, with key, UUID, insertable and publish flags. EntityHelper
 * builds it, and scripts use its column and property names.
 */
package io.pelnetro.mybatis.domain;

import java.lang.reflect.Field;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 实体字段与数据库列
 */
@Getter
@Setter
public class EntityColumn {
    private Class<?> entityClass;
    private String property;
    private String column;
    private Field field;
    private boolean id;
    private boolean uuid;
    private boolean insertable;
    private boolean publishStatus;
    private boolean publishIgnore;
    private List<EntityColumnPublishParent> publishParentList;

    /**
     * 参数占位，如 #{record.name}
     */
    public String getColumnHolder(String entityName) {
        return getColumnHolder(entityName, null, null);
    }

    /**
     * 参数占位加后缀与分隔符，如 #{record.name},
     */
    public String getColumnHolder(String entityName, String suffix, String separator) {
        // Example: entityName "record", property "name", suffix null and separator "," give
        // #{record.name},.
        return "#{" + entityName + "." + property + (suffix == null ? "" : suffix) + "}" + (separator == null ? "" : separator);
    }
}
