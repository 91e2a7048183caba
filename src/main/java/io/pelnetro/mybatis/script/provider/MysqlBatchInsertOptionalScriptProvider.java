/*
 * Emits the column list and per-record values of a MySQL-style batch insert where ordinary columns
 * are written only when the optional test from SqlHelper.getIfContains passes. An id annotated
 * with GeneratedValue, unless it is a UUID, is left out of both lists. Both hooks must skip and
 * test columns under the same conditions so each listed column gets exactly one value.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.helper.MapperTemplate;
import io.pelnetro.mybatis.helper.SqlHelper;
import io.pelnetro.mybatis.script.BatchInsertOptionalScriptProvider;

import java.util.Set;

import javax.persistence.GeneratedValue;

import org.apache.ibatis.mapping.SqlCommandType;
import org.torraro.mybatis.helper.AutoFillHelper;
import org.torraro.mybatis.helper.AutoFillSqlHelper;

public class MysqlBatchInsertOptionalScriptProvider extends MysqlBaseInsertScriptProvider
        implements BatchInsertOptionalScriptProvider {
    private static final String OPTIONAL = "optional";

    public MysqlBatchInsertOptionalScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        // False because a generated id is left out of both the column list and the values.
        return false;
    }

    @Override
    protected void insertColumns(StringBuilder sql, Set<EntityColumn> columnList, boolean publishEnable) {
        sql.append(SqlHelper.getOptionalBind());
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        columnList.forEach(column -> {
            // A UUID id counts as not generated even with GeneratedValue, because its value is
            // produced in the script, so it stays in both lists.
            boolean generated = column.getField().isAnnotationPresent(GeneratedValue.class) && !column.isUuid();
            // Only the id is dropped; a non-id field with GeneratedValue is still listed.
            if (generated && column.isId()) {
                return;
            }
            if (!column.isInsertable()) {
                return;
            }
            String columnName = column.getProperty();

            // Auto-fill columns bypass the optional test on both sides; the early return also
            // skips the publish wrapper.
            if (AutoFillHelper.isAutoFill(column)) {
                if (!AutoFillHelper.isIgnore(column, SqlCommandType.INSERT)) {
                    sql.append(column.getColumn()).append(",");
                }
                return;
            }
            // When publishing is on, publish-status and publish-ignore columns are wrapped in the
            // not-publish condition, closed after the column entry.
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                sql.append(SqlHelper.getIfNotPublishOpen());
            }
            // The column name and its value (in insertColumnValue) share this OPTIONAL test.
            // Changing one side without the other misaligns columns and values. A UUID id, whose
            // value is always written, is always listed.
            if (column.isUuid()) {
                sql.append(column.getColumn()).append(",");
            } else if (!SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName) && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
                // Audit properties are omitted here and in insertColumnValue alike.
                sql.append(SqlHelper.getIfContains(OPTIONAL, column, column.getColumn() + ","));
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
        // Same generated test as insertColumns; the checks run in a different order but exclude
        // the same columns.
        boolean generated = column.getField().isAnnotationPresent(GeneratedValue.class) && !column.isUuid();
        if (generated && column.isId()) {
            return;
        }
        if (AutoFillHelper.isAutoFill(column)) {
            sql.append(AutoFillSqlHelper.getAutoFillSql(column, SqlCommandType.INSERT, ",", "record", false));
            return;
        }

        if (column.isInsertable() && !SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName)
                && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
            if (column.isUuid()) {
                // For a null UUID property a UUID expression from mapperTemplate renders,
                // otherwise the record value; exactly one renders, so one trailing comma follows.
                sql.append(SqlHelper.getIfIsNull("record", column,
                        SqlHelper.buildOGNL(mapperTemplate.getUuid(), null),
                        true)).append(SqlHelper.getIfNotNull("record", column, column.getColumnHolder("record"), false)).append(",");
            } else {
                // The comma is inside the conditional, so a column failing the optional test
                // leaves neither value nor separator behind.
                sql.append(SqlHelper.getIfContains(OPTIONAL, column,
                        column.getColumnHolder("record", null, ",")));
            }
        }
    }

}
