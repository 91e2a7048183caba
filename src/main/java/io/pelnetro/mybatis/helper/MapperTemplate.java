/*
 * Base for the classes that produce per-method XML scripts. MapperHelper constructs it with the
 * mapper interface and itself, then calls the method named after each mapper method. It supplies
 * the helpers those scripts share: the entity class from the mapper's generic type, the table
 * name, the UUID expression, the publish check and the leading bind tags for inserts and updates.
 */
package io.pelnetro.mybatis.helper;

import io.pelnetro.mybatis.annotation.ModifyAudit;
import io.pelnetro.mybatis.annotation.VersionAudit;
import io.pelnetro.mybatis.common.BaseMapper;
import io.pelnetro.mybatis.domain.EntityTable;

import org.apache.ibatis.mapping.MappedStatement;
import org.springframework.core.ResolvableType;
import org.springframework.util.CollectionUtils;
import org.torraro.mybatis.helper.AutoFillHelper;

/**
 * Mapper 方法的脚本模板，由 MapperHelper 以 (mapper 接口, MapperHelper) 创建
 */
public class MapperTemplate {
    protected Class<?> mapperClass;
    protected MapperHelper mapperHelper;

    public MapperTemplate(Class<?> mapperClass, MapperHelper mapperHelper) {
        this.mapperClass = mapperClass;
        this.mapperHelper = mapperHelper;
    }

    /**
     * Mapper 注解指向的占位方法，脚本由 MapperHelper.processConfiguration 换成模板方法生成的脚本
     */
    public String dynamicSQL(Object record) {
        // The returned text is not meant to run; processConfiguration must replace the statement
        // before any mapper call.
        return "dynamicSQL";
    }

    /**
     * Mapper 接口 BaseMapper&lt;T&gt; 中的 T
     */
    public Class<?> getEntityClass(MappedStatement ms) {
        // ms is not read. T is resolved through the mapper's type hierarchy, so a mapper that does
        // not bind T to a concrete class yields null.
        return ResolvableType.forClass(mapperClass).as(BaseMapper.class).resolveGeneric(0);
    }

    public String tableName(Class<?> entityClass) {
        return EntityHelper.getEntityTable(entityClass).getName();
    }

    public String getUuid() {
        return mapperHelper.getConfig().getUuid();
    }

    /**
     * 启用发布且表有发布状态列或仅草稿列时，已发布表没有这些列
     */
    protected boolean isPublishEnable(EntityTable entityTable) {
        // Both conditions are needed. Publishing must be on in Config, and the table must have a
        // publish status column or at least one @PublishIgnore column.
        return mapperHelper.getConfig().isPublishEnable()
                && (entityTable.getPublishStatusColumn() != null || !CollectionUtils.isEmpty(entityTable.getPublishIgnoreList()));
    }

    /**
     * 插入脚本开头的 audit、insertFill 与 publishOpen 绑定
     */
    protected String insertBinds(Class<?> entityClass) {
        StringBuilder sql = new StringBuilder();
        // Update scripts read #{audit.x}, so audit is bound whenever either audit annotation is
        // present.
        if (entityClass.isAnnotationPresent(ModifyAudit.class) || entityClass.isAnnotationPresent(VersionAudit.class)) {
            sql.append(SqlHelper.getAuditBind());
        }
        // insertFill is bound only for entities that AutoFillHelper reports as auto-filled.
        if (AutoFillHelper.isAutoFill(entityClass)) {
            sql.append(SqlHelper.getInsertFillBind());
        }
        if (isPublishEnable(EntityHelper.getEntityTable(entityClass))) {
            sql.append(SqlHelper.getPublishOpenBind());
        }
        return sql.toString();
    }
}
