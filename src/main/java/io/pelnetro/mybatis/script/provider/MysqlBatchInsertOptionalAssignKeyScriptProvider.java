/*
 * Emits the column list and per-record values of a MySQL-style batch insert. Ordinary columns are
 * written only when the optional test from SqlHelper.getIfContains passes, while the id column is
 * always written from the record. The two overridden hooks must agree column by column: whatever
 * insertColumns lists, insertColumnValue must supply one value for, in the same order and under
 * the same conditions.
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

public class MysqlBatchInsertOptionalAssignKeyScriptProvider extends MysqlBatchInsertOptionalScriptProvider {
    /**
     * Key handed to every getIfContains call in both hooks, so the column test and the value test
     * stay the same.
     */
    private static final String OPTIONAL = "optional";

    public MysqlBatchInsertOptionalAssignKeyScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        return true;
    }

    @Override
    protected void insertColumns(StringBuilder sql, Set<EntityColumn> columnList, boolean publishEnable) {
        sql.append(SqlHelper.getOptionalBind());
        // Each listed column ends with a comma; the trim removes the last one and adds the
        // parentheses, so a,b, becomes (a,b).
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        columnList.forEach(column -> {
            if (!column.isInsertable()) {
                return;
            }
            String columnName = column.getProperty();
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
            // The id is listed with no optional test because its value is always taken from the
            // record.
            if (column.isId()) {
                sql.append(column.getColumn()).append(",");
                return;
            }
            // Modify-audit and version-audit properties are left out here, matching the same check
            // in insertColumnValue.
            if (!SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName) && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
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
        if (AutoFillHelper.isAutoFill(column)) {
            sql.append(AutoFillSqlHelper.getAutoFillSql(column, SqlCommandType.INSERT, ",", "record", false));
            return;
        }
        if (column.isInsertable() && !SqlHelper.MODIFY_AUDIT_FIELDS.contains(columnName)
                && !SqlHelper.VERSION_AUDIT_FIELDS.contains(columnName)) {
            // A UUID column gets a UUID expression from mapperTemplate when the record's property
            // is null, and the record value otherwise; only one fragment renders, so the single
            // trailing comma serves both.
            if (column.isUuid()) {
                sql.append(SqlHelper.getIfIsNull("record", column,
                        SqlHelper.buildOGNL(mapperTemplate.getUuid(), null),
                        true)).append(SqlHelper.getIfNotNull("record", column, column.getColumnHolder("record"), false)).append(",");
            } else if (column.isId()) {
                sql.append(column.getColumnHolder("record")).append(",");
            } else {
                // The comma sits inside the getIfContains fragment, so a column failing the
                // optional test drops both its value and its separator.
                sql.append(SqlHelper.getIfContains(OPTIONAL, column, column.getColumnHolder("record", null, ",")));
            }
        }
    }
}
