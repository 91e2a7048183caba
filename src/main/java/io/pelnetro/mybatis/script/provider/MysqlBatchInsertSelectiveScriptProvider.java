/*
 * Selective MySQL batch insert: keeps the base provider's two passes but renders each plain column
 * so that a null property falls back to the column default; database-generated keys are never
 * written.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.script.BatchInsertSelectiveScriptProvider;

/**
 * mysql 选择性批量插入：为 null 的字段写 DEFAULT，取列的默认值；数据库生成的主键不写入
 */
public class MysqlBatchInsertSelectiveScriptProvider extends MysqlBaseInsertScriptProvider
        implements BatchInsertSelectiveScriptProvider {
    public MysqlBatchInsertSelectiveScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        return false;
    }

    @Override
    protected String columnValue(EntityColumn column) {
        // For example, a null title gives "DEFAULT," and a set title gives "#{record.title},";
        // both end in a comma that the enclosing trim removes after the last column.
        return "<choose><when test=\"record." + column.getProperty() + "!=null\">" + column.getColumnHolder("record")
                + ",</when><otherwise>DEFAULT,</otherwise></choose>";
    }
}
