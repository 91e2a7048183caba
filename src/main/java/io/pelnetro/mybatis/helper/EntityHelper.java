/*
 * Turns an entity class into an EntityTable by reading JPA and publish annotations through
 * reflection, and caches the result per class. getEntityTable is the entry point. On a cache miss,
 * the class-level resolve names the table and collects one EntityColumn per instance field through
 * the field-level resolve. It then derives the key set, the publish lists and the multi-language
 * lists from those columns. Templates and script providers read the cached table while they build
 * SQL, so changes here alter every generated script.
 */
package io.pelnetro.mybatis.helper;

import io.pelnetro.mybatis.annotation.MultiLanguage;
import io.pelnetro.mybatis.annotation.MultiLanguageField;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.domain.EntityColumnPublishParent;
import io.pelnetro.mybatis.domain.EntityTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.torraro.mybatis.publish.annotation.Publish;
import org.torraro.mybatis.publish.annotation.PublishIgnore;
import org.torraro.mybatis.publish.annotation.PublishParent;
import org.torraro.mybatis.publish.annotation.PublishStatus;

/**
 * 从实体类的注解解析表与列信息，解析一次后缓存
 */
public class EntityHelper {
    /**
     * Shared cache keyed by entity class; nothing here removes entries.
     */
    private static final Map<Class<?>, EntityTable> ENTITY_TABLE_MAP = new ConcurrentHashMap<>();

    private EntityHelper() {
    }

    public static EntityTable getEntityTable(Class<?> entityClass) {
        // computeIfAbsent resolves each class once even under concurrent calls. The mapping
        // function must not call getEntityTable itself, because ConcurrentHashMap does not allow
        // recursive updates.
        return ENTITY_TABLE_MAP.computeIfAbsent(entityClass, EntityHelper::resolve);
    }

    public static Set<EntityColumn> getColumns(Class<?> entityClass) {
        return getEntityTable(entityClass).getEntityClassColumns();
    }

    private static EntityTable resolve(Class<?> entityClass) {
        EntityTable table = new EntityTable();
        Table tableAnnotation = entityClass.getAnnotation(Table.class);
        // Example: a class OrderLine without a @Table name maps to table order_line.
        table.setName(tableAnnotation != null && !tableAnnotation.name().isEmpty() ? tableAnnotation.name()
                : underline(entityClass.getSimpleName()));
        table.setEntityClass(entityClass);
        LinkedHashSet<EntityColumn> columns = new LinkedHashSet<>();
        // getAllFieldsList lists the class's own fields first and then inherited ones, so
        // AuditDomain's audit fields become trailing columns of each subclass. Static fields and
        // @Transient fields are skipped.
        for (Field field : FieldUtils.getAllFieldsList(entityClass)) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Transient.class)) {
                columns.add(resolve(entityClass, field));
            }
        }
        table.setEntityClassColumns(columns);
        // Key columns keep field order, which fixes the AND order in generated WHERE clauses.
        table.setEntityClassPkColumns(columns.stream().filter(EntityColumn::isId).collect(Collectors.toCollection(LinkedHashSet::new)));
        Publish publish = entityClass.getAnnotation(Publish.class);
        if (publish != null) {
            // Example: table order_line with an empty tableName gives order_line_publish, and
            // translations go to order_line_publish_tl.
            table.setPublishTableName(publish.tableName().isEmpty() ? table.getName() + "_publish" : publish.tableName());
            table.setPublishParentClass(publish.parent());
            table.setMultiLanguagePublishTableName(table.getPublishTableName() + "_tl");
        }
        // These lists are built whether or not @Publish is present, so an entity without @Publish
        // can still have publish columns.
        table.setPublishParentList(columns.stream().filter(c -> !c.getPublishParentList().isEmpty()).collect(Collectors.toList()));
        table.setPublishStatusColumn(columns.stream().filter(EntityColumn::isPublishStatus).findFirst().orElse(null));
        table.setPublishIgnoreList(columns.stream().filter(EntityColumn::isPublishIgnore).collect(Collectors.toList()));
        table.setMultiLanguage(entityClass.isAnnotationPresent(MultiLanguage.class));
        // The translation table name is set even without @MultiLanguage; check isMultiLanguage
        // before using it.
        table.setMultiLanguageTableName(table.getName() + "_tl");
        table.setMultiLanguageColumns(columns.stream().filter(c -> c.getField().isAnnotationPresent(MultiLanguageField.class))
                .collect(Collectors.toList()));
        return table;
    }

    private static EntityColumn resolve(Class<?> entityClass, Field field) {
        EntityColumn column = new EntityColumn();
        Column columnAnnotation = field.getAnnotation(Column.class);
        column.setEntityClass(entityClass);
        column.setField(field);
        column.setProperty(field.getName());
        // An empty @Column name falls back to the underscored field name, just as a missing
        // annotation does.
        column.setColumn(columnAnnotation != null && !columnAnnotation.name().isEmpty() ? columnAnnotation.name()
                : underline(field.getName()));
        // Fields without @Column are insertable.
        column.setInsertable(columnAnnotation == null || columnAnnotation.insertable());
        column.setId(field.isAnnotationPresent(Id.class));
        GeneratedValue generatedValue = field.getAnnotation(GeneratedValue.class);
        // Only an @Id with @GeneratedValue(generator = "UUID") counts as a UUID key.
        // BaseProvider.insertSelective leaves such keys out of JDBC key retrieval.
        column.setUuid(column.isId() && generatedValue != null && "UUID".equals(generatedValue.generator()));
        column.setPublishStatus(field.isAnnotationPresent(PublishStatus.class));
        column.setPublishIgnore(field.isAnnotationPresent(PublishIgnore.class));
        column.setPublishParentList(Arrays.stream(field.getAnnotationsByType(PublishParent.class)).map(publishParent -> {
            EntityColumnPublishParent parent = new EntityColumnPublishParent();
            // Void.class in the annotation means no parent was given; it is stored as null, which
            // marks the default entry.
            parent.setParent(publishParent.parent() == Void.class ? null : publishParent.parent());
            parent.setField(publishParent.field());
            return parent;
        }).collect(Collectors.toList()));
        return column;
    }

    /**
     * 驼峰转下划线，如 lastUpdateDate -&gt; last_update_date
     */
    private static String underline(String name) {
        // Inserts an underscore only between a lowercase letter or digit and an uppercase letter.
        // So userID becomes user_id, while URLValue becomes urlvalue because the capitals run
        // together.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
