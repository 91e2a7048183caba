/*
 * Reuses its MySQL parent's batch insert script for Postgres: support matches only
 * DbType.POSTGRES, whatever the entity class, and callers cannot supply key values.
 */
package io.pelnetro.mybatis.script.provider;

import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.helper.MapperHelper;

public class PostgresBatchInsertScriptProvider extends MysqlBatchInsertScriptProvider {
    public PostgresBatchInsertScriptProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    @Override
    public boolean support(DbType dbType, Class<?> entityClass) {
        return DbType.POSTGRES.equals(dbType);
    }

    @Override
    public boolean supportAssignKey() {
        return false;
    }
}
