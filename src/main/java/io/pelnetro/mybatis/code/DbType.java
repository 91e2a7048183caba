/*
 * Config.dbType holds one of these, and ScriptProviders are matched against it.
 */
package io.pelnetro.mybatis.code;

/**
 * 数据库类型
 */
public enum DbType {
    MYSQL, POSTGRES, ORACLE
}
