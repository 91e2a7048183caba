/*
 * Decides which columns the framework fills instead of the record: audit properties on
 * `@ModifyAudit` entities and version properties on `@VersionAudit` entities. The insert and
 * update scripts also ask it, by command type, whether a filled column is skipped.
 */
package org.torraro.mybatis.helper;

import io.pelnetro.mybatis.annotation.ModifyAudit;
import io.pelnetro.mybatis.annotation.VersionAudit;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.helper.EntityHelper;
import io.pelnetro.mybatis.helper.SqlHelper;

import org.apache.ibatis.mapping.SqlCommandType;

/**
 * 审计列的自动填充规则
 */
public class AutoFillHelper {
    private AutoFillHelper() {
    }

    /**
     * ModifyAudit 实体的审计列与 VersionAudit 实体的版本号列由框架填充
     */
    public static boolean isAutoFill(EntityColumn column) {
        Class<?> entityClass = column.getEntityClass();
        // && binds tighter than ||, so each annotation is paired only with its own field set,
        // checked on the column's entity class.
        return entityClass.isAnnotationPresent(ModifyAudit.class) && SqlHelper.MODIFY_AUDIT_FIELDS.contains(column.getProperty())
                || entityClass.isAnnotationPresent(VersionAudit.class) && SqlHelper.VERSION_AUDIT_FIELDS.contains(column.getProperty());
    }

    public static boolean isAutoFill(Class<?> entityClass) {
        // True when at least one column of the entity is auto-filled.
        return EntityHelper.getColumns(entityClass).stream().anyMatch(AutoFillHelper::isAutoFill);
    }

    /**
     * 更新时不改创建人与创建时间
     */
    public static boolean isIgnore(EntityColumn column, SqlCommandType sqlCommandType) {
        // Only UPDATE skips anything, and only creationDate and createdBy; every other command
        // type returns false.
        return SqlCommandType.UPDATE.equals(sqlCommandType)
                && ("creationDate".equals(column.getProperty()) || "createdBy".equals(column.getProperty()));
    }
}
