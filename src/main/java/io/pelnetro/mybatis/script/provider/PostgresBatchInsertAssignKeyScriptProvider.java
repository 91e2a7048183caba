/*
 * Reuses its MySQL parent's assign-key batch insert script for Postgres: support matches only
 * DbType.POSTGRES, whatever the entity class, and supportAssignKey reports that callers may supply
 * key values.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.helper.MapperHelper;

public class PostgresBatchInsertAssignKeyScriptProvider extends MysqlBatchInsertAssignKeyScriptProvider {
    public PostgresBatchInsertAssignKeyScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean support(DbType dbType, Class<?> entityClass) {
        return DbType.POSTGRES.equals(dbType);
    }

    @Override
    public boolean supportAssignKey() {
        return true;
    }
}
