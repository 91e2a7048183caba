/*
 * A generic MyBatis mapper in which every method points at BaseProvider.dynamicSQL.
 * MapperHelper.processConfiguration later replaces each such statement with the script returned by
 * the BaseProvider method of the same name. That script is built from the mapper's T. A method
 * added here therefore needs a BaseProvider method with exactly the same name that takes a
 * MappedStatement.
 */
package io.pelnetro.mybatis.common;

import io.pelnetro.mybatis.provider.BaseProvider;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

/**
 * 通用 Mapper，脚本由 BaseProvider 按实体生成
 *
 * @param <T> 实体类型
 */
public interface BaseMapper<T> {
    /**
     * @param key 主键值或实体
     */
    @SelectProvider(type = BaseProvider.class, method = "dynamicSQL")
    T selectByPrimaryKey(Object key);

    /**
     * Reads a criteria collection from the parameter; each criterion supplies column, listValue
     * and value, producing IN or = tests joined by AND.
     */
    @SelectProvider(type = BaseProvider.class, method = "dynamicSQL")
    List<T> selectByCondition(Object condition);

    /**
     * 插入非 null 字段与自动填充字段，数据库生成的主键回写到记录
     */
    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int insertSelective(T record);

    /**
     * 只更新 optional 中列出的字段
     */
    @UpdateProvider(type = BaseProvider.class, method = "dynamicSQL")
    int updateOptional(@Param("record") T record, @Param("optional") String... optional);

    /**
     * Sets every non-key column from the record, including those that are null.
     */
    @UpdateProvider(type = BaseProvider.class, method = "dynamicSQL")
    int updateByPrimaryKey(T record);

    /**
     * @param key 主键值或实体
     */
    @DeleteProvider(type = BaseProvider.class, method = "dynamicSQL")
    int deleteByPrimaryKey(Object key);

    /**
     * The six batch variants differ by ScriptProvider kind (plain, Optional, Selective) and by the
     * AssignKey flag; the provider is chosen for the configured database type.
     */
    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int batchInsert(@Param("list") List<T> list);

    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int batchInsertAssignKey(@Param("list") List<T> list);

    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int batchInsertOptional(@Param("list") List<T> list, @Param("optional") String... optional);

    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int batchInsertOptionalAssignKey(@Param("list") List<T> list, @Param("optional") String... optional);

    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int batchInsertSelective(@Param("list") List<T> list);

    @InsertProvider(type = BaseProvider.class, method = "dynamicSQL")
    int batchInsertSelectiveAssignKey(@Param("list") List<T> list);
}
