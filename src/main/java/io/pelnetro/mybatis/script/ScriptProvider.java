package io.pelnetro.mybatis.script;

import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.helper.MapperTemplate;

import org.apache.ibatis.mapping.MappedStatement;
import org.springframework.core.PriorityOrdered;

/**
 * sql脚本生成提供者.
 * 可通过数据库类型和对应实体类型动态选择具体的SQL提供者.
 */
public interface ScriptProvider extends PriorityOrdered {
    /**
     * 判断是否支持对应的数据库类型与对应实体类型.
     *
     * @param dbType      指定数据库类型
     * @param entityClass 指定的实体类型
     * @return 是否符合条件
     */
    boolean support(DbType dbType, Class<?> entityClass);

    /**
     * 是否支持外部传入主键, 默认为不支持
     *
     * @return boolean
     */
    default boolean supportAssignKey() {
        // The AssignKey providers override this to return true, meaning each record may carry its
        // own primary key.
        return false;
    }


    /**
     * 根据指定实体类型生成对应SQL脚本.
     *
     * @param entityClass    实体类型
     * @param ms             Mybatis Statement
     * @param mapperTemplate MapperTemplate
     * @return SQL脚本
     */
    String sqlScript(Class<?> entityClass, MappedStatement ms, MapperTemplate mapperTemplate);

    /**
     * 排序号
     *
     * @return 排序号
     */
    @Override
    default int getOrder() {
        // Under Spring's ordering, lower values come first. Every provider here keeps this default
        // of 0.
        return 0;
    }
}
