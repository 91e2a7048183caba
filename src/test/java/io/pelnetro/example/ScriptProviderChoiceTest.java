/*
 * Checks how MapperHelper chooses a batch insert script provider. A provider registered through a
 * ScriptRegistrationConfiguration with order -1 is chosen over the built-in MySQL one, and an
 * unregistered provider is never returned. When no provider matches, IllegalStateException is
 * thrown, naming the provider type and the database.
 */
package io.pelnetro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.script.BatchInsertOptionalScriptProvider;
import io.pelnetro.mybatis.script.BatchInsertScriptProvider;
import io.pelnetro.mybatis.script.ScriptRegistrationConfiguration;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertOptionalScriptProvider;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertScriptProvider;

import org.junit.jupiter.api.Test;

/**
 * Job 9: MapperHelper chooses a provider by registration, dbType, assignKey and order.
 */
class ScriptProviderChoiceTest {
    /**
     * Inherits the MySQL batch insert behaviour unchanged, with only its order lowered so that it
     * ranks first.
     */
    public static class EarlyProvider extends MysqlBatchInsertScriptProvider {
        public EarlyProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
            super(mapperClass, mapperHelper);
        }

        @Override
        public int getOrder() {
            return -1;
        }
    }

    @Test
    void aRegisteredLowerOrderWinsAndAnUnregisteredOneIsNeverChosen() {
        MapperHelper mapperHelper = new MapperHelper();
        mapperHelper.registerScriptProviders(new ScriptRegistrationConfiguration() {
            @Override
            public void register(MapperHelper helper) {
                helper.registerScriptProvider(EarlyProvider.class);
            }

            @Override
            public void unregister(MapperHelper helper) {
                helper.unregisterScriptProvider(MysqlBatchInsertOptionalScriptProvider.class);
            }
        });
        assertEquals(EarlyProvider.class,
                mapperHelper.getScriptProvider(BatchInsertScriptProvider.class, ArticleMapper.class, Article.class, false).getClass());
        // With the MySQL optional provider unregistered, there is no optional provider left to
        // return, so the lookup throws.
        assertThrows(IllegalStateException.class,
                () -> mapperHelper.getScriptProvider(BatchInsertOptionalScriptProvider.class, ArticleMapper.class, Article.class, false));

        // After switching to POSTGRES, the assignKey lookup finds no optional provider either, and
        // the message names both the type and the database.
        mapperHelper.getConfig().setDbType(DbType.POSTGRES);
        assertEquals("No BatchInsertOptionalScriptProvider for POSTGRES", assertThrows(IllegalStateException.class,
                () -> mapperHelper.getScriptProvider(BatchInsertOptionalScriptProvider.class, ArticleMapper.class, Article.class, true))
                .getMessage());
    }
}
