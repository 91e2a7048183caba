/*
 * Table metadata that EntityHelper.resolve builds once per entity class. The column sets are
 * LinkedHashSets, so generated scripts list columns in field order. The publish table names stay
 * null without @Publish.
 */
package io.pelnetro.mybatis.domain;

import java.util.LinkedHashSet;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 实体类对应的表、发布表与多语言表
 */
@Getter
@Setter
public class EntityTable {
    private String name;
    private Class<?> entityClass;
    private LinkedHashSet<EntityColumn> entityClassColumns;
    private LinkedHashSet<EntityColumn> entityClassPkColumns;
    private String publishTableName;
    private Class<?>[] publishParentClass;
    private List<EntityColumn> publishParentList;
    private EntityColumn publishStatusColumn;
    private List<EntityColumn> publishIgnoreList;
    private boolean multiLanguage;
    private String multiLanguageTableName;
    private String multiLanguagePublishTableName;
    private List<EntityColumn> multiLanguageColumns;
}
