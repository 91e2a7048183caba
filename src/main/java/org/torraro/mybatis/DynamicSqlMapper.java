/*
 * Runs ad hoc MyBatis script text against a parameter object, returning row maps or an update
 * count.
 */
package org.torraro.mybatis;

import java.util.List;
import java.util.Map;

/**
 * 执行动态 &lt;script&gt; 语句，参数以 #{} 绑定
 */
public interface DynamicSqlMapper {
    List<Map<String, Object>> selectList(String script, Object param);

    int update(String script, Object param);
}
