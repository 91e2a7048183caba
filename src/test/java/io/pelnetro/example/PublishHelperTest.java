/*
 * Exercises PublishHelper's publish, remove, removePublish and onPublish on Article drafts with
 * Paragraph children, through the shared context's repositories, checking results with plain SQL
 * on the draft and _publish tables. draft() inserts an article and its paragraphs, then rereads
 * the article. The cases cover republishing after edits, limiting which child classes are copied,
 * tenant separation for a signed-in user, reading published rows inside onPublish, removal, and
 * translation rows.
 */
package io.pelnetro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.torraro.mybatis.publish.PublishHelper;

/**
 * Jobs 10 to 14: publishing a draft article and its paragraphs through the repositories, on MariaDB.
 */
class PublishHelperTest extends MariadbTest {
    private final ArticleRepository articles = CONTEXT.getBean(ArticleRepository.class);
    private final ParagraphRepository paragraphs = CONTEXT.getBean(ParagraphRepository.class);

    /**
     * A draft article of the tenant, with paragraphs of the default tenant, read back from the table.
     */
    private Article draft(String title, long tenantId, String... contents) {
        Article article = Article.of(null, title);
        article.setTenantId(tenantId);
        // insertSelective fills the generated id into article, which each paragraph then takes as
        // its articleId.
        articles.insertSelective(article);
        for (String content : contents) {
            Paragraph paragraph = Paragraph.of(article.getId(), content);
            paragraph.setTenantId(0L);
            paragraphs.insertSelective(paragraph);
        }
        // Rereading brings back fields the table filled in, such as status UNPUBLISHED, which the
        // caller asserts.
        return articles.selectByPrimaryKey(article.getId());
    }

    private List<String> column(String sql) {
        return jdbc.queryForList(sql, String.class);
    }

    @Test
    void publishCopiesTheDraftWithItsChildrenThenOverwritesAndPrunesThem() {
        Article draft = draft("t1", 1, "p1", "p2");
        assertEquals("UNPUBLISHED", draft.getStatus());
        // Publishing sets the draft's status to PUBLISHED and copies the article and both
        // paragraphs into the _publish tables.
        PublishHelper.publish(draft);
        assertEquals(Collections.singletonList("PUBLISHED"), column("SELECT status FROM article"));
        assertEquals(Collections.singletonList("t1"), column("SELECT title FROM article_publish"));
        assertEquals(Arrays.asList("p1", "p2"), column("SELECT content FROM paragraph_publish ORDER BY id"));

        Article edited = articles.selectByPrimaryKey(draft.getId());
        edited.setTitle("t2");
        assertEquals(1, articles.updateByPrimaryKey(edited));
        // Paragraph 2 is p2, the second row on the rebuilt table; after deleting it from the
        // draft, republishing by id must drop it from paragraph_publish and carry the new title
        // t2.
        paragraphs.deleteByPrimaryKey(paragraphs.selectByPrimaryKey(2L));
        PublishHelper.publish(draft.getId(), Article.class);
        assertEquals(Collections.singletonList("t2"), column("SELECT title FROM article_publish"));
        assertEquals(Collections.singletonList("p1"), column("SELECT content FROM paragraph_publish"));

        // A class without @Publish is refused with IllegalArgumentException, while a null record
        // returns without throwing.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> PublishHelper.publish(new Tag())).getMessage()
                .endsWith("no @Publish annotation added"));
        PublishHelper.publish(null);
    }

    @Test
    void publishTakesOnlyTheIncludedChildClasses() {
        Article draft = draft("t1", 1, "p1");
        // An empty set of child classes copies the article only; naming Paragraph afterwards
        // copies its paragraph too.
        PublishHelper.publish(draft, Collections.emptySet());
        assertEquals(Collections.singletonList("t1"), column("SELECT title FROM article_publish"));
        assertEquals(0, column("SELECT content FROM paragraph_publish").size());
        PublishHelper.publish(draft.getId(), Article.class, Collections.singleton(Paragraph.class));
        assertEquals(Collections.singletonList("p1"), column("SELECT content FROM paragraph_publish"));
    }

    @Test
    void publishLeavesAnotherTenantsRecordAlone() {
        // Both drafts are created while signed out; once signed in to tenant 1, publishing the
        // tenant 2 article leaves it UNPUBLISHED with no published copy.
        Article own = draft("own", 1);
        Article other = draft("other", 2);
        signIn(7, 1);
        PublishHelper.publish(own);
        PublishHelper.publish(other);
        assertEquals(Collections.singletonList("own"), column("SELECT title FROM article_publish"));
        assertEquals(Arrays.asList("PUBLISHED", "UNPUBLISHED"), column("SELECT status FROM article ORDER BY id"));
    }

    @Test
    void onPublishReadsThePublishedVersion() {
        PublishHelper.publish(draft("t1", 1, "p1"));
        // Editing the draft paragraph after publishing makes the draft hold p2 while the published
        // copy holds p1.
        Paragraph paragraph = paragraphs.selectByPrimaryKey(1L);
        paragraph.setContent("p2");
        paragraphs.updateByPrimaryKey(paragraph);
        // One transaction, so one MyBatis session whose cache serves every read
        new TransactionTemplate(new DataSourceTransactionManager(DATA_SOURCE)).executeWithoutResult(status -> {
            // The same key read returns the published p1 inside onPublish and the draft p2 right
            // after, so the two reads are kept apart.
            assertEquals("p1", PublishHelper.onPublish(() -> paragraphs.selectByPrimaryKey(1L)).getContent());
            assertEquals("p2", paragraphs.selectByPrimaryKey(1L).getContent());
        });
        // isOpen is false again once onPublish has returned.
        assertFalse(PublishHelper.isOpen());
        // A failing action still ends publishing on this thread
        assertThrows(IllegalStateException.class, () -> PublishHelper.onPublish(() -> {
            throw new IllegalStateException("failed");
        }));
        assertFalse(PublishHelper.isOpen());
    }

    @Test
    void removeDeletesDraftsAndPublishedCopiesWithTheirChildren() {
        Article first = draft("t1", 1, "p1");
        Article second = draft("t2", 1, "p2");
        PublishHelper.publish(first);
        PublishHelper.publish(second);
        // Removal by record and by id each delete the draft, its published copy and the paragraphs
        // of both, leaving all four tables empty.
        PublishHelper.remove(first);
        PublishHelper.remove(second.getId(), Article.class);
        for (String table : Arrays.asList("article", "article_publish", "paragraph", "paragraph_publish")) {
            assertEquals(0, column("SELECT id FROM " + table).size(), table);
        }
    }

    @Test
    void removePublishWithdrawsThePublishedCopiesOnly() {
        Article first = draft("t1", 1, "p1");
        Article second = draft("t2", 1, "p2");
        PublishHelper.publish(first);
        PublishHelper.publish(second);
        // removePublish by record and by id empties only the published tables, and the draft
        // paragraphs stay.
        PublishHelper.removePublish(first);
        PublishHelper.removePublish(second.getId(), Article.class);
        assertEquals(0, column("SELECT id FROM article_publish").size());
        assertEquals(0, column("SELECT id FROM paragraph_publish").size());
        assertEquals(Arrays.asList("p1", "p2"), column("SELECT content FROM paragraph ORDER BY id"));
    }

    @Test
    void publishCopiesTheTranslations() {
        Article article = Article.of(null, "Hello");
        Map<String, String> titles = new HashMap<>();
        titles.put("en_US", "Hello");
        titles.put("fr_FR", "Bonjour");
        // The map is keyed by field, then by language; publishing writes one article_publish_tl
        // row per language.
        article.set_tls(Collections.singletonMap("title", titles));
        articles.insertSelective(article);
        PublishHelper.publish(article.getId(), Article.class);
        assertEquals(Arrays.asList("en_US Hello", "fr_FR Bonjour"),
                column("SELECT CONCAT(lang, ' ', title) FROM article_publish_tl ORDER BY lang"));

        Article edited = articles.selectByPrimaryKey(article.getId());
        // Republishing with only en_US left replaces the published translations, so the fr_FR row
        // disappears.
        edited.set_tls(Collections.singletonMap("title", Collections.singletonMap("en_US", "Hi")));
        articles.updateByPrimaryKey(edited);
        PublishHelper.publish(edited);
        assertEquals(Collections.singletonList("en_US Hi"), column("SELECT CONCAT(lang, ' ', title) FROM article_publish_tl"));
    }
}
