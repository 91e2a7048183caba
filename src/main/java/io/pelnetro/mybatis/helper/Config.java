package io.pelnetro.mybatis.helper;

import io.pelnetro.mybatis.code.DbType;

import lombok.Getter;
import lombok.Setter;

/**
 * 通用 Mapper 配置
 */
@Getter
@Setter
public class Config {
    private DbType dbType = DbType.MYSQL;
    private boolean publishEnable;
    /**
     * 生成 UUID 主键的 OGNL 表达式
     */
    private String uuid = "@java.util.UUID@randomUUID().toString().replace(\"-\", \"\")";
}
