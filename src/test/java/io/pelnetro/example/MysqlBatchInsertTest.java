/*
 * Checks each batch insert variant of ArticleMapper and TagMapper on MariaDB, reading the stored
 * rows back with JdbcTemplate. article() always sets status DRAFT, so a stored status of
 * UNPUBLISHED, like a note of 'none', shows the column was not written and took its table default.
 * Tag rows are checked only for distinct, per-row keys.
 */
package io.pelnetro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.torraro.mybatis.publish.PublishHelper;

/**
 * Jobs 1 to 6: the MySQL batch inserts, on MariaDB.
 */
class MysqlBatchInsertTest extends MariadbTest {
    private final ArticleMapper articles = CONTEXT.getBean(ArticleMapper.class);
    private final TagMapper tags = CONTEXT.getBean(TagMapper.class);

    /**
     * A null id leaves the key to the database; a set id tests whether the AssignKey variants keep
     * it.
     */
    static Article article(Long id, String title, String note) {
        Article article = Article.of(id, title);
        article.setNote(note);
        article.setStatus("DRAFT");
        return article;
    }

    static Tag tag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        return tag;
    }

    /**
     * Sorting by id makes index 0 the first record of each batch; the table name is concatenated,
     * and only fixed literals are passed here.
     */
    private List<Map<String, Object>> rows(String table) {
        return jdbc.queryForList("SELECT * FROM " + table + " ORDER BY id");
    }

    @Test
    void batchInsertWritesEveryRowWithDatabaseKeysAndAudit() {
        // User 7 of tenant 1 is what created_by is expected to hold below.
        signIn(7, 1);
        articles.batchInsert(Arrays.asList(article(null, "a", "n1"), article(null, "b", null)));
        List<Map<String, Object>> rows = rows("article");
        // Both records had null ids, and the database numbered them 1 and 2 on the rebuilt table.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id")));
        assertEquals("a", rows.get(0).get("title"));
        assertEquals("DRAFT", rows.get(0).get("status"));
        assertEquals("n1", rows.get(0).get("note"));
        // Plain batchInsert writes a null field as null, whereas batchInsertSelective below lets
        // it take the default 'none'.
        assertEquals(null, rows.get(1).get("note"));
        assertNotNull(rows.get(0).get("creation_date"));
        assertNotNull(rows.get(1).get("last_update_date"));
        assertEquals(7L, rows.get(0).get("created_by"));
        assertEquals(1L, rows.get(1).get("object_version_number"));

        tags.batchInsert(Arrays.asList(tag("x"), tag("y")));
        List<Map<String, Object>> tagRows = rows("tag");
        // Each tag gets a 32-character string key of its own, so the two rows differ.
        assertEquals(32, tagRows.get(0).get("id").toString().length());
        assertNotEquals(tagRows.get(0).get("id"), tagRows.get(1).get("id"));
    }

    @Test
    void batchInsertLeavesOutDraftColumnsOnlyWhilePublishing() {
        // Inside onPublish the insert goes to article_publish and article stays empty.
        PublishHelper.onPublish(() -> articles.batchInsertAssignKey(Collections.singletonList(article(5L, "p", "n"))));
        assertEquals("p", rows("article_publish").get(0).get("title"));
        assertEquals(0, rows("article").size());
    }

    @Test
    void batchInsertAssignKeyKeepsTheRecordsKeys() {
        // The given keys 10 and 20 are stored unchanged instead of generated ones.
        articles.batchInsertAssignKey(Arrays.asList(article(10L, "a", null), article(20L, "b", null)));
        List<Map<String, Object>> rows = rows("article");
        assertEquals(Arrays.asList(10L, 20L), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id")));
    }

    @Test
    void batchInsertOptionalWritesOnlyTheNamedColumns() {
        // Only title is named, so n2 and DRAFT are not written and the row shows the defaults
        // 'none' and UNPUBLISHED, while object_version_number is still 1.
        articles.batchInsertOptional(Arrays.asList(article(null, "a", "n1"), article(null, "b", "n2")), "title");
        List<Map<String, Object>> rows = rows("article");
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(1).get("title"));
        assertEquals("none", rows.get(1).get("note"));
        assertEquals("UNPUBLISHED", rows.get(1).get("status"));
        assertEquals(1L, rows.get(0).get("object_version_number"));

        tags.batchInsertOptional(Arrays.asList(tag("x"), tag("y")), "name");
        // Keys are still made per row when only name is written.
        assertEquals(2, rows("tag").stream().map(row -> row.get("id")).distinct().count());
    }

    @Test
    void batchInsertOptionalAssignKeyWritesTheNamedColumnsAndKeys() {
        // Keys 10 and 30 are kept, and as with batchInsertOptional the unnamed note falls back to
        // 'none'.
        articles.batchInsertOptionalAssignKey(Arrays.asList(article(10L, "a", "n1"), article(30L, "b", "n2")), "title");
        List<Map<String, Object>> rows = rows("article");
        assertEquals(Arrays.asList(10L, 30L), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id")));
        assertEquals("a", rows.get(0).get("title"));
        assertEquals("none", rows.get(0).get("note"));
    }

    @Test
    void batchInsertSelectiveTakesDefaultsForNullFields() {
        // The first record's null note takes the default 'none', the second keeps n2, and ids
        // follow batch order, making the second 2.
        articles.batchInsertSelective(Arrays.asList(article(null, "a", null), article(null, "b", "n2")));
        List<Map<String, Object>> rows = rows("article");
        assertEquals("none", rows.get(0).get("note"));
        assertEquals("n2", rows.get(1).get("note"));
        assertEquals(2L, rows.get(1).get("id"));
    }

    @Test
    void batchInsertSelectiveAssignKeyKeepsSetKeysAndMakesNullOnes() {
        // Key 50 is kept and the null one becomes 51, one past the largest key already in the
        // table.
        articles.batchInsertSelectiveAssignKey(Arrays.asList(article(50L, "a", null), article(null, "b", "n2")));
        List<Map<String, Object>> rows = rows("article");
        assertEquals(Arrays.asList(50L, 51L), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id")));
        assertEquals("none", rows.get(0).get("note"));
        assertEquals("n2", rows.get(1).get("note"));
    }
}
