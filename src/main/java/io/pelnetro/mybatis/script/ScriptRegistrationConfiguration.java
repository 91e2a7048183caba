package io.pelnetro.mybatis.script;

import io.pelnetro.mybatis.helper.MapperHelper;

/**
 * 用来注册或反注册ScriptProvider
 *
 * @see ScriptProvider
 */
public interface ScriptRegistrationConfiguration {
    /**
     * 注册
     *
     * @param mapperHelper MapperHelper
     */
    void register(MapperHelper mapperHelper);

    /**
     * 反注册
     * <p>用来控制不加载指定的ScriptProvider</p>
     *
     * @param mapperHelper MapperHelper
     */
    default void unregister(MapperHelper mapperHelper) {

    }
}
