/*
 * Returns true from supportAssignKey and inherits everything else from
 * MysqlBatchInsertScriptProvider; that flag keeps `@GeneratedValue` keys in the insert.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.helper.MapperHelper;

/**
 * mysql 批量插入，写入记录上的主键
 */
public class MysqlBatchInsertAssignKeyScriptProvider extends MysqlBatchInsertScriptProvider {
    public MysqlBatchInsertAssignKeyScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        return true;
    }
}
