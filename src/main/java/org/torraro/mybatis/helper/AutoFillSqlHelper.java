/*
 * Renders the parameter holder for an auto-filled column, pointing at the insertFill parameter
 * rather than the record.
 */
package org.torraro.mybatis.helper;

import io.pelnetro.mybatis.domain.EntityColumn;

import org.apache.ibatis.mapping.SqlCommandType;

/**
 * 自动填充列的参数脚本
 */
public class AutoFillSqlHelper {
    private AutoFillSqlHelper() {
    }

    /**
     * 自动填充列的值，如 #{insertFill.creationDate}, ；忽略的列为空串
     */
    public static String getAutoFillSql(EntityColumn column, SqlCommandType sqlCommandType, String separator, String entityName,
                                        boolean selective) {
        if (AutoFillHelper.isIgnore(column, sqlCommandType)) {
            return "";
        }
        // For creationDate on INSERT with separator "," this gives "#{insertFill.creationDate},".
        return "#{insertFill." + column.getProperty() + "}" + separator;
    }
}
