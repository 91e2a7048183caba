/*
 * Builds the MyBatis XML script for a MySQL multi-row insert. sqlScript first emits the column
 * list through insertColumns, then one parenthesised value group per element of the "list"
 * parameter through insertColumnValue, so both passes must skip the same columns or the counts
 * will not match. Subclasses choose whether `@GeneratedValue` keys are written (supportAssignKey)
 * and how a plain column's value is rendered (columnValue). When publishing is enabled,
 * publish-status and publish-ignore columns are wrapped in the same not-publish condition in both
 * passes.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.domain.EntityTable;
import io.pelnetro.mybatis.helper.EntityHelper;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.helper.MapperTemplate;
import io.pelnetro.mybatis.helper.SqlHelper;
import io.pelnetro.mybatis.script.ScriptProvider;

import java.util.Set;

import javax.persistence.GeneratedValue;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.torraro.mybatis.helper.AutoFillHelper;
import org.torraro.mybatis.helper.AutoFillSqlHelper;

/**
 * mysql 批量插入：INSERT INTO t (cols) VALUES (v1, v2), (v1, v2) ...
 * 数据库生成的主键（非 UUID）不写入，除非 supportAssignKey.
 */
public abstract class MysqlBaseInsertScriptProvider extends MapperTemplate implements ScriptProvider {
    protected MysqlBaseInsertScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean support(DbType dbType, Class<?> entityClass) {
        // Only MySQL is accepted; the entity class plays no part in the choice.
        return DbType.MYSQL.equals(dbType);
    }

    @Override
    public String sqlScript(Class<?> entityClass, MappedStatement mappedStatement, MapperTemplate mapperTemplate) {
        EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
        boolean publishEnable = isPublishEnable(entityTable);
        // Whatever insertBinds emits goes first, ahead of the INSERT INTO text and every column
        // and value.
        StringBuilder sql = new StringBuilder(insertBinds(entityClass));
        sql.append(SqlHelper.insertIntoTable(entityClass, mapperTemplate.tableName(entityClass)));
        Set<EntityColumn> columnList = entityTable.getEntityClassColumns();
        insertColumns(sql, columnList, publishEnable);
        // Each list element is bound as "record", which is why value holders carry the record
        // prefix; the separator joins rows into "(...),(...)".
        sql.append(" VALUES <foreach collection=\"list\" item=\"record\" separator=\",\">");
        // suffixOverrides strips the comma every value leaves behind, e.g.
        // "#{record.a},#{record.b}," becomes "(#{record.a},#{record.b})".
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        for (EntityColumn column : columnList) {
            // 值与列使用相同的发布包裹
            boolean publishColumn = publishEnable && (column.isPublishStatus() || column.isPublishIgnore());
            if (publishColumn) {
                sql.append(SqlHelper.getIfNotPublishOpen());
            }
            insertColumnValue(sql, column, mapperTemplate);
            if (publishColumn) {
                sql.append(SqlHelper.getIfNotPublishClose());
            }
        }
        sql.append("</trim></foreach>");
        return sql.toString();
    }

    /**
     * Writes the column names in the same order and with the same skips that insertColumnValue
     * applies to the values.
     */
    protected void insertColumns(StringBuilder sql, Set<EntityColumn> columnList, boolean publishEnable) {
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        for (EntityColumn column : columnList) {
            // Database-generated keys are left out so the database assigns them.
            if (!column.isInsertable() || isGeneratedKey(column)) {
                continue;
            }
            String columnName = column.getProperty();
            // Auto-fill columns are listed without the publish wrapper; isIgnore is false for
            // INSERT, so every auto-fill column is listed here.
            if (AutoFillHelper.isAutoFill(column)) {
                if (!AutoFillHelper.isIgnore(column, SqlCommandType.INSERT)) {
                    sql.append(column.getColumn()).append(",");
                }
                continue;
            }
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishOpen());
            }
            // Audit and version properties that are not auto-filled, because the entity lacks
            // `@ModifyAudit` or `@VersionAudit`, stay out of the insert, matching the value pass.
            if (!SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName) && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
                sql.append(column.getColumn()).append(",");
            }
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishClose());
            }
        }
        sql.append("</trim>");
    }

    /**
     * Appends one column's value for the current record, or nothing when the column is skipped,
     * mirroring insertColumns.
     */
    protected void insertColumnValue(StringBuilder sql, EntityColumn column, MapperTemplate mapperTemplate) {
        String columnName = column.getProperty();
        if (!column.isInsertable() || isGeneratedKey(column)) {
            return;
        }
        if (AutoFillHelper.isAutoFill(column)) {
            // The value comes from the insertFill parameter, not from the record.
            sql.append(AutoFillSqlHelper.getAutoFillSql(column, SqlCommandType.INSERT, ",", "record", false));
        } else if (column.isUuid()) {
            // For a UUID column, a null record property gets the value of the OGNL expression
            // built from mapperTemplate.getUuid(); otherwise the record's own value is used; the
            // comma follows both branches.
            sql.append(SqlHelper.getIfIsNull("record", column, SqlHelper.buildOGNL(mapperTemplate.getUuid(), null), true))
                    .append(SqlHelper.getIfNotNull("record", column, column.getColumnHolder("record"), false)).append(",");
        } else if (!SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName) && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
            sql.append(columnValue(column));
        }
    }

    /**
     * 普通列的值，如 #{record.name},
     */
    protected String columnValue(EntityColumn column) {
        return column.getColumnHolder("record", null, ",");
    }

    private boolean isGeneratedKey(EntityColumn column) {
        return !supportAssignKey() && column.isId() && !column.isUuid() && column.getField().isAnnotationPresent(GeneratedValue.class);
    }
}
