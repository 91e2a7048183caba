/*
 * Builds an Oracle batch insert of the form INSERT INTO table (cols) SELECT cols FROM (one SELECT
 * ... FROM DUAL per record, joined by UNION ALL). insertColumns writes the column list twice, once
 * parenthesized for the target and once bare for the outer SELECT. insertColumnValue writes each
 * record's values aliased with their column names so the outer SELECT can name them. Audit,
 * auto-fill and publish bind fragments are prepended only when the entity needs them.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.annotation.ModifyAudit;
import io.pelnetro.mybatis.annotation.VersionAudit;
import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.domain.EntityTable;
import io.pelnetro.mybatis.helper.EntityHelper;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.helper.MapperTemplate;
import io.pelnetro.mybatis.helper.SqlHelper;
import io.pelnetro.mybatis.script.BatchInsertScriptProvider;

import java.util.Set;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.torraro.mybatis.helper.AutoFillHelper;
import org.torraro.mybatis.helper.AutoFillSqlHelper;
import org.springframework.util.CollectionUtils;

/**
 * oracle 批量插入
 */
public class OracleBatchInsertScriptProvider extends MapperTemplate implements BatchInsertScriptProvider {
    public OracleBatchInsertScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean support(DbType dbType, Class<?> entityClass) {
        // Chosen only for DbType.ORACLE; the entity class is not checked.
        return DbType.ORACLE.equals(dbType);
    }

    @Override
    public boolean supportAssignKey() {
        return false;
    }

    @Override
    public String sqlScript(Class<?> entityClass, MappedStatement mappedStatement, MapperTemplate mapperTemplate) {
        boolean modifyAudit = entityClass.isAnnotationPresent(ModifyAudit.class);
        boolean versionAudit = entityClass.isAnnotationPresent(VersionAudit.class);
        StringBuilder sql = new StringBuilder();
        // The audit bind is added only when the entity class carries ModifyAudit or VersionAudit.
        if (modifyAudit || versionAudit) {
            sql.append(SqlHelper.getAuditBind());
        }
        if (AutoFillHelper.isAutoFill(entityClass)) {
            sql.append(SqlHelper.getInsertFillBind());
        }
        EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
        // Publishing needs both the global config flag and a publish-status column or a non-empty
        // publish-ignore list; a null ignore list counts as empty.
        boolean publishEnable = mapperHelper.getConfig().isPublishEnable()
                && (entityTable.getPublishStatusColumn() != null
                || !CollectionUtils.isEmpty(entityTable.getPublishIgnoreList()));
        if (publishEnable) {
            sql.append(SqlHelper.getPublishOpenBind());
        }
        // The table name comes from the mapperTemplate argument, not from this instance.
        sql.append(SqlHelper.insertIntoTable(entityClass, mapperTemplate.tableName(entityClass)));
        // All three passes walk this same unchanged set, so the target list, outer SELECT list and
        // inner aliases come out in the same order.
        Set<EntityColumn> columnList = EntityHelper.getColumns(entityClass);
        insertColumns(sql, columnList, true, publishEnable);
        // The outer SELECT repeats the names without parentheses; its trim strips the trailing
        // comma.
        sql.append(" SELECT <trim suffixOverrides=\",\"> ");
        insertColumns(sql, columnList, false, publishEnable);
        sql.append("</trim> FROM (");
        // One inner SELECT per element of the list parameter, with each element bound as record.
        sql.append("<foreach collection=\"list\" item=\"record\" separator=\"UNION ALL\" >");
        sql.append(" SELECT <trim suffixOverrides=\",\"> ");
        for (EntityColumn column : columnList) {
            // The publish wrapper is added here because insertColumnValue, unlike insertColumns,
            // does not add it.
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishOpen());
            }
            insertColumnValue(sql, column, mapperTemplate);
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishClose());
            }
        }
        sql.append(" </trim> FROM DUAL ");
        sql.append("</foreach> )");
        return sql.toString();
    }

    /**
     * withTrim adds the parentheses and strips the last comma; without it the caller's own trim
     * must strip the comma.
     */
    protected void insertColumns(StringBuilder sql, Set<EntityColumn> columnList, boolean withTrim, boolean publishEnable) {
        if (withTrim) {
            sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        }
        columnList.forEach(column -> {
            if (!column.isInsertable()) {
                return;
            }
            String columnName = column.getProperty();
            if (AutoFillHelper.isAutoFill(column)) {
                // An auto-fill column is listed unless AutoFillHelper marks it ignored for INSERT,
                // and the early return skips the publish wrapper.
                if (!AutoFillHelper.isIgnore(column, SqlCommandType.INSERT)) {
                    sql.append(column.getColumn()).append(",");
                }
                return;
            }
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishOpen());
            }
            if (!SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName) && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
                sql.append(column.getColumn()).append(",");
            }
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishClose());
            }
        });
        if (withTrim) {
            sql.append("</trim>");
        }
    }

    protected void insertColumnValue(StringBuilder sql, EntityColumn column, MapperTemplate mapperTemplate) {
        if (!column.isInsertable()) {
            return;
        }
        String columnName = column.getProperty();
        // For column user_name the separator is " user_name,", so each value is followed by its
        // column name as alias and a comma in the inner SELECT.
        String separator = " " + column.getColumn() + ",";
        if (AutoFillHelper.isAutoFill(column)) {
            sql.append(AutoFillSqlHelper.getAutoFillSql(column, SqlCommandType.INSERT, separator, "record", false));
            return;
        }
        if (column.isInsertable() && !SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName)
                && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
            // Both UUID branches carry the separator, so whichever renders supplies the alias and
            // comma.
            if (column.isUuid()) {
                sql.append(SqlHelper.getIfIsNull("record", column,
                        SqlHelper.buildOGNL(mapperTemplate.getUuid(), separator),
                        true)).append(SqlHelper.getIfNotNull("record", column,
                        column.getColumnHolder("record", null, separator), false));
            } else {
                sql.append(column.getColumnHolder("record", null, separator));
            }
        }
    }
}
