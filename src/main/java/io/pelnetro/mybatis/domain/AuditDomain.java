/*
 * Base class holding the audit columns that SqlHelper fills. _tls is @Transient, so EntityHelper
 * does not treat it as a column.
 */
package io.pelnetro.mybatis.domain;

import java.util.Date;
import java.util.Map;

import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 审计字段基类，_tls 为多语言翻译：字段 -&gt; 语言 -&gt; 文本
 */
@Getter
@Setter
public class AuditDomain {
    private Date creationDate;
    private Long createdBy;
    private Date lastUpdateDate;
    private Long lastUpdatedBy;
    private Long objectVersionNumber;
    @Transient
    private Map<String, Map<String, String>> _tls;
}
