/*
 * Oracle batch insert whose script matches its parent's; it differs only in reporting that callers
 * may supply key values.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.helper.MapperHelper;

public class OracleBatchInsertAssignKeyScriptProvider extends OracleBatchInsertScriptProvider {
    public OracleBatchInsertAssignKeyScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean supportAssignKey() {
        return true;
    }
}
