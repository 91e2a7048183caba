/*
 * Emits the column list and per-record values of a MySQL-style batch insert that lists every
 * insertable, non-audit column, ids included, for all records. Each value falls back to DEFAULT
 * when the record's property is null, so every row has the same shape while nulls still take the
 * column default. supportAssignKey is true since ids come from the records.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.helper.MapperTemplate;
import io.pelnetro.mybatis.helper.SqlHelper;

import java.util.Set;

import org.apache.ibatis.mapping.SqlCommandType;
import org.torraro.mybatis.helper.AutoFillHelper;
import org.torraro.mybatis.helper.AutoFillSqlHelper;

public class MysqlBatchInsertSelectiveAssignKeyScriptProvider extends MysqlBatchInsertSelectiveScriptProvider {
    public MysqlBatchInsertSelectiveAssignKeyScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        return true;
    }

    @Override
    protected void insertColumns(StringBuilder sql, Set<EntityColumn> columnList, boolean publishEnable) {
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        columnList.forEach(column -> {
            if (!column.isInsertable()) {
                return;
            }
            String columnName = column.getProperty();
            // Auto-fill columns return early, so the publish wrapper below never applies to them.
            if (AutoFillHelper.isAutoFill(column)) {
                // Like its value, an auto-fill column ignored for INSERT is left out.
                if (!AutoFillHelper.isIgnore(column, SqlCommandType.INSERT)) {
                    sql.append(column.getColumn()).append(",");
                }
                return;
            }
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishOpen());
            }
            // Ids are listed like any other column; only modify-audit and version-audit properties
            // are left out, matching insertColumnValue.
            if (!SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName) && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
                sql.append(column.getColumn()).append(",");
            }
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishClose());
            }
        });
        sql.append("</trim>");
    }

    @Override
    protected void insertColumnValue(StringBuilder sql, EntityColumn column, MapperTemplate mapperTemplate) {
        if (!column.isInsertable()) {
            return;
        }
        String columnName = column.getProperty();
        if (AutoFillHelper.isAutoFill(column)) {
            sql.append(AutoFillSqlHelper.getAutoFillSql(column, SqlCommandType.INSERT, ",", "record", false));
            return;
        }
        if (column.isInsertable() && !SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName)
                && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
            // A null UUID property gets a UUID expression from mapperTemplate, otherwise the
            // record value; one of the two renders, followed by one comma.
            if (column.isUuid()) {
                sql.append(SqlHelper.getIfIsNull("record", column,
                        SqlHelper.buildOGNL(mapperTemplate.getUuid(), null),
                        true)).append(SqlHelper.getIfNotNull("record", column, column.getColumnHolder("record"), false)).append(",");
            } else {
                // For a null record.name this renders DEFAULT, and otherwise the bound record
                // value; both branches end with a comma, so the column has exactly one value in
                // every row.
                sql.append("<choose><when test=\"");
                // The test uses the property name, not the column name, since it is evaluated
                // against the record object.
                sql.append("record.").append(columnName).append("!=null\">");
                sql.append(column.getColumnHolder("record")).append(",");
                sql.append("</when>");
                sql.append("<otherwise>DEFAULT,</otherwise>");
                sql.append("</choose>");
            }
        }
    }
}
