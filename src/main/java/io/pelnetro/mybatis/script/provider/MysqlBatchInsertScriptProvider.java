/*
 * MySQL batch insert that adds nothing to its parent's script generation; it only reports that
 * callers cannot supply key values.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.script.BatchInsertScriptProvider;

public class MysqlBatchInsertScriptProvider extends MysqlBaseInsertScriptProvider implements BatchInsertScriptProvider {
    public MysqlBatchInsertScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        return false;
    }
}
