/*
 * Turns script text into a MappedStatement, registered on the session's Configuration the first
 * time it is seen, then runs it by id through the SqlSession. Ids live in a static map keyed by
 * command type plus script, so equal scripts reuse one statement across instances. The
 * Configuration is locked while checking and adding, so concurrent callers do not register the
 * same id twice.
 */
package org.torraro.mybatis.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.torraro.mybatis.DynamicSqlMapper;

/**
 * 每个脚本只建一次 MappedStatement，之后按其 ID 执行
 */
public class DefaultDynamicSqlMapper implements DynamicSqlMapper {
    /**
     * The key is the command type prefixed to the script, e.g. "UPDATE<script>DELETE
     * ...</script>".
     */
    private static final Map<String, String> STATEMENT_IDS = new ConcurrentHashMap<>();

    private final SqlSession sqlSession;

    public DefaultDynamicSqlMapper(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public List<Map<String, Object>> selectList(String script, Object param) {
        return sqlSession.selectList(statement(script, SqlCommandType.SELECT), param);
    }

    @Override
    public int update(String script, Object param) {
        return sqlSession.update(statement(script, SqlCommandType.UPDATE), param);
    }

    private String statement(String script, SqlCommandType sqlCommandType) {
        // The suffix is the map size before insertion, counted across both command types: the
        // third new key overall becomes "org.torraro.mybatis.DynamicSqlMapper.UPDATE2" when it is
        // an update.
        String id = STATEMENT_IDS.computeIfAbsent(sqlCommandType + script,
                key -> DynamicSqlMapper.class.getName() + "." + sqlCommandType + STATEMENT_IDS.size());
        Configuration configuration = sqlSession.getConfiguration();
        synchronized (configuration) {
            // The id map is static but statements live in each Configuration, so existence is
            // checked per Configuration before adding.
            if (!configuration.hasStatement(id, false)) {
                // A result map with no mappings and type Map makes each row a map of column name
                // to value.
                ResultMap resultMap = new ResultMap.Builder(configuration, id, Map.class, Collections.emptyList()).build();
                // The default scripting language parses the text, so <script> tags and #{} holders
                // work; no parameter type is given.
                configuration.addMappedStatement(new MappedStatement.Builder(configuration, id, configuration
                        .getDefaultScriptingLanguageInstance().createSqlSource(configuration, script, null), sqlCommandType)
                        .resultMaps(Collections.singletonList(resultMap)).build());
            }
        }
        return id;
    }
}
