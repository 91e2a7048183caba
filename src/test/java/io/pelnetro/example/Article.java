/*
 * Test entity that exercises each feature the example needs: a generated id, a translated title, a
 * publish-status column and a draft-only note.
 */
package io.pelnetro.example;

import io.pelnetro.mybatis.annotation.ModifyAudit;
import io.pelnetro.mybatis.annotation.MultiLanguage;
import io.pelnetro.mybatis.annotation.MultiLanguageField;
import io.pelnetro.mybatis.annotation.VersionAudit;
import io.pelnetro.mybatis.domain.AuditDomain;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import org.torraro.mybatis.publish.annotation.Publish;
import org.torraro.mybatis.publish.annotation.PublishIgnore;
import org.torraro.mybatis.publish.annotation.PublishStatus;

/**
 * A publishable, audited, translated draft: table article, published in article_publish.
 */
@Getter
@Setter
@Publish
@ModifyAudit
@VersionAudit
@MultiLanguage
public class Article extends AuditDomain {
    @Id
    @GeneratedValue
    private Long id;
    @MultiLanguageField
    private String title;
    @PublishStatus
    private String status;
    @PublishIgnore
    private String note;
    private Long tenantId;

    /**
     * Only id and title are set; every other field, including status and note, stays null.
     */
    public static Article of(Long id, String title) {
        Article article = new Article();
        article.setId(id);
        article.setTitle(title);
        return article;
    }
}
