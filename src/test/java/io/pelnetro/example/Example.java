/*
 * Drives the example end to end: builds the Spring context, recreates the schema, then runs each
 * step through the repositories and PublishHelper and prints what it reads back. The lookups by
 * ids 1 and 2 rely on the freshly created schema, assuming those are the keys the database assigns
 * to the two batch-inserted articles.
 */
package io.pelnetro.example;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.torraro.mybatis.domian.Condition;
import org.torraro.mybatis.publish.PublishHelper;
import org.torraro.mybatis.util.Sqls;

/**
 * Batch-inserts two articles, publishes one with a paragraph, reads the published copy inside
 * onPublish and withdraws it, on the MariaDB of .ci/start-databases, printing each step.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class);
        ExampleConfig.createTables(context.getBean(javax.sql.DataSource.class), "schema-mariadb.sql");
        ArticleRepository articles = context.getBean(ArticleRepository.class);
        ParagraphRepository paragraphs = context.getBean(ParagraphRepository.class);

        // Null ids leave key assignment to the database; count is the row count the batch insert
        // returns.
        int count = context.getBean(ArticleMapper.class).batchInsert(Arrays.asList(Article.of(null, "Spring notes"),
                Article.of(null, "MyBatis notes")));
        // Ids 1 and 2 are valid only because createTables has just emptied the table.
        System.out.println("Batch-inserted " + count + " articles: 1 '" + articles.selectByPrimaryKey(1L).getTitle() + "', 2 '"
                + articles.selectByPrimaryKey(2L).getTitle() + "', version " + articles.selectByPrimaryKey(2L).getObjectVersionNumber());

        Paragraph paragraph = Paragraph.of(1L, "Beans and contexts");
        // Tenant 0 matches BaseConstants.DEFAULT_TENANT_ID.
        paragraph.setTenantId(0L);
        paragraphs.insertSelective(paragraph);
        PublishHelper.publish(1L, Article.class);
        System.out.println("Published article 1 with its paragraph: draft status " + articles.selectByPrimaryKey(1L).getStatus());

        // Only the draft is changed here; the published copy is read later, inside onPublish.
        Article draft = articles.selectByPrimaryKey(1L);
        draft.setTitle("Spring notes, second draft");
        articles.updateByPrimaryKey(draft);
        // articleId is resolved to its column by build, which throws if Paragraph has no such
        // property.
        Condition byArticle = Condition.builder(Paragraph.class).andWhere(Sqls.custom().andEqualTo("articleId", 1L)).build();
        List<String> published = PublishHelper.onPublish(() -> paragraphs.selectByCondition(byArticle).stream()
                .map(Paragraph::getContent).collect(Collectors.toList()));
        // onPublish returns the supplier's result, so the same selectByPrimaryKey call reads the
        // published row inside and the draft row outside.
        System.out.println("Inside onPublish: '" + PublishHelper.onPublish(() -> articles.selectByPrimaryKey(1L)).getTitle()
                + "' with paragraphs " + published + "; outside: '" + articles.selectByPrimaryKey(1L).getTitle() + "'");

        PublishHelper.removePublish(1L, Article.class);
        // String concatenation prints "null" if no published row comes back.
        System.out.println("Withdrawn: published copy " + PublishHelper.onPublish(() -> articles.selectByPrimaryKey(1L))
                + ", draft '" + articles.selectByPrimaryKey(1L).getTitle() + "' kept");
    }
}
