/*
 * Runs the same article and tag batch inserts outside the shared Spring context, against
 * PostgreSQL reached through the POSTGRES_URL, POSTGRES_USER and POSTGRES_PASSWORD settings with
 * local defaults, and against MariaDB in Oracle mode. Each case builds tables from its schema,
 * opens a MyBatis session from ExampleConfig for the given DbType, and inserts through the
 * mappers. After the session closes, JdbcTemplate checks the generated and assigned keys, the
 * first row's values and that the tag keys are distinct.
 */
package io.pelnetro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.pelnetro.mybatis.code.DbType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Jobs 7 and 8: batchInsert and batchInsertAssignKey on PostgreSQL, and on MariaDB in Oracle mode,
 * which stands in for an Oracle server.
 */
class PostgresOracleBatchInsertTest {
    @Test
    void postgresBatchInsertLeavesKeysToTheDatabaseOrKeepsAssignedOnes() throws Exception {
        insertAndCheck(new DriverManagerDataSource(ExampleConfig.setting("POSTGRES_URL", "jdbc:postgresql://localhost:5432/backend_test"),
                ExampleConfig.setting("POSTGRES_USER", "postgres"), ExampleConfig.setting("POSTGRES_PASSWORD", "")),
                "schema-postgres.sql", DbType.POSTGRES);
    }

    @Test
    void oracleBatchInsertSelectsRowsFromDual() throws Exception {
        // The session variable puts the MariaDB connection in its Oracle SQL mode, so SQL built
        // for DbType.ORACLE runs there.
        insertAndCheck(ExampleConfig.mariadb("?sessionVariables=sql_mode=ORACLE"), "schema-mariadb.sql", DbType.ORACLE);
    }

    private void insertAndCheck(DataSource dataSource, String schema, DbType dbType) throws Exception {
        ExampleConfig.createTables(dataSource, schema);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // openSession(true) auto-commits each insert, so the JdbcTemplate on its own connection
        // sees the rows after the session closes.
        try (SqlSession session = ExampleConfig.sqlSessionFactory(dataSource, dbType).openSession(true)) {
            ArticleMapper articles = session.getMapper(ArticleMapper.class);
            articles.batchInsert(Arrays.asList(MysqlBatchInsertTest.article(null, "a", "n1"), MysqlBatchInsertTest.article(null, "b", null)));
            articles.batchInsertAssignKey(Arrays.asList(MysqlBatchInsertTest.article(10L, "c", null), MysqlBatchInsertTest.article(20L, "d", null)));
            session.getMapper(TagMapper.class).batchInsert(Arrays.asList(MysqlBatchInsertTest.tag("x"), MysqlBatchInsertTest.tag("y")));
        }
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT id, title, note, object_version_number FROM article ORDER BY id");
        // The generated keys 1 and 2 sort before the assigned 10 and 20, giving four rows in this
        // order.
        assertEquals(Arrays.asList(1L, 2L, 10L, 20L), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id"),
                rows.get(2).get("id"), rows.get(3).get("id")));
        assertEquals(Arrays.asList("a", "n1", 1L), Arrays.asList(rows.get(0).get("title"), rows.get(0).get("note"),
                rows.get(0).get("object_version_number")));
        assertEquals("d", rows.get(3).get("title"));
        List<Map<String, Object>> tags = jdbc.queryForList("SELECT id FROM tag");
        assertEquals(32, tags.get(0).get("id").toString().length());
        assertNotEquals(tags.get(0).get("id"), tags.get(1).get("id"));
    }
}
