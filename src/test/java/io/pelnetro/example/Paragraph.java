/*
 * Entity for a paragraph whose articleId, marked @PublishParent, holds the id of the Article it
 * belongs to, which is how publishing or removing that article reaches its paragraphs.
 */
package io.pelnetro.example;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import org.torraro.mybatis.publish.annotation.Publish;
import org.torraro.mybatis.publish.annotation.PublishParent;

/**
 * A child of Article, published with it.
 */
@Getter
@Setter
@Publish(parent = Article.class)
public class Paragraph {
    @Id
    @GeneratedValue
    private Long id;
    @PublishParent
    private Long articleId;
    private String content;
    private Long tenantId;

    public static Paragraph of(Long articleId, String content) {
        Paragraph paragraph = new Paragraph();
        paragraph.setArticleId(articleId);
        paragraph.setContent(content);
        return paragraph;
    }
}
