/*
 * Mirrors draft entity records into their published versions and removes either version together
 * with its descendants, using a per-thread flag that is switched on around every repository call
 * meant for the published side. Entity classes are registered beforehand through
 * setEntityRepository and setPublishEntityTable, which fill the class-to-repository,
 * class-to-table and table-name-to-table maps shared by all threads. publish and remove resolve
 * the repository, then walk a parent-to-children class tree derived from the registered
 * publish-parent declarations, querying each child level by its foreign-key columns and recursing.
 * Published rows are inserted, updated or deleted so that they match the drafts, subject to a
 * tenant check, and translation values are loaded onto multi-language records before they are
 * written. The tree is built on first use and cached, so all registration must happen before the
 * first publish or remove call.
 */
package org.torraro.mybatis.publish;

import io.pelnetro.core.convertor.ApplicationContextHelper;
import io.pelnetro.core.oauth.CustomUserDetails;
import io.pelnetro.core.oauth.DetailsHelper;
import io.pelnetro.mybatis.domain.AuditDomain;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.domain.EntityColumnPublishParent;
import io.pelnetro.mybatis.domain.EntityTable;
import io.pelnetro.mybatis.helper.EntityHelper;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.session.SqlSession;
import org.torraro.core.base.BaseConstants;
import org.torraro.core.util.Pair;
import org.torraro.mybatis.DynamicSqlMapper;
import org.torraro.mybatis.base.impl.BaseRepositoryImpl;
import org.torraro.mybatis.domian.Condition;
import org.torraro.mybatis.impl.DefaultDynamicSqlMapper;
import org.torraro.mybatis.publish.constant.PublishStatusValue;
import org.torraro.mybatis.util.Sqls;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 发布辅助类<br>
 * 1、【发布策略】不支持无外键定义的主从关系，请自行通过Java代码实现递归发布<br/>
 * 2、【发布策略】支持一个表有多个外键的发布策略，可以定义一个或多个父级外键<br>
 * 3、【启用发布】只有在PublishHelper.onPublish包围的方法使用的时候，才会启用发布<br>
 * 4、ObjectVersionNumber会采用草稿重新生成策略，即：发布前会替换为已发布的ObjectVersionNumber<br>
 *
 */
public class PublishHelper {

    private static final Logger logger = LoggerFactory.getLogger(PublishHelper.class);

    /**
     * 发布启用状态
     */
    private static final ThreadLocal<Boolean> PUBLISH_ENABLE = ThreadLocal.withInitial(() -> false);

    /**
     * 维护实体类与仓库接口的映射关系<br>
     * Key：实体类class<br>
     * Value：仓库接口<br>
     */
    private static final Map<Class<?>, BaseRepositoryImpl> ENTITY_REPOSITORY_MAP = new ConcurrentHashMap<>(64);

    /**
     * 维护支持发布的实体类与相应表信息的映射关系<br>
     * Key：实体类class<br>
     * Value：实体类相关的表信息<br>
     */
    private static final Map<Class<?>, EntityTable> ENTITY_CLASS_ENTITY_TABLE_MAP = new ConcurrentHashMap<>(64);

    /**
     * 维护支持发布的表名与实体类相关表信息的映射关系<br>
     * Key：表名(大写)<br>
     * Value：实体类相关的表信息<br>
     */
    private static final Map<String, EntityTable> TABLE_NAME_ENTITY_TABLE_MAP = new ConcurrentHashMap<>(64);

    /**
     * 树形关系实体类中，租户ID字段的数据库字段名
     */
    private static final String TENANT_ID = "TENANT_ID";

    /**
     * 维护支持发布的子级实体类与上级实体类的树形结构关系<br>
     * Key & Value => {Key, Value}<br>
     * {root, [u0, u1]}, <br>
     * {u0, [v0, v1]}, <br>
     * {u1, [v2, v3]}, <br>
     * {v0, [w0, w1]}, <br>
     * <br>
     * 树形结构如下：<br>
     * root<br>
     * |- u0<br>
     * |--|- v0<br>
     * |-----|- w0<br>
     * |-----|- w1
     * |--|- v1<br>
     * |- u1<br>
     * |--|- v2<br>
     * |--|- v3<br>
     */
    private static Map<Class<?>, Set<Class<?>>> publishTree;

    /**
     * 动态Sql处理类
     */
    private static volatile DynamicSqlMapper dynamicSqlMapper;

    /**
     * 获取动态Sql处理类<br>
     *
     * 动态查询所有多语言字段的翻译记录
     *
     */
    private static DynamicSqlMapper getDynamicSqlMapper() {
        // Lazily creates the mapper with double-checked locking; the field is volatile, so a
        // thread that sees it non-null also sees it fully built. The first call needs the Spring
        // context to hold a SqlSession bean.
        if (dynamicSqlMapper == null) {
            synchronized (DynamicSqlMapper.class) {
                if (dynamicSqlMapper == null) {
                    dynamicSqlMapper = new DefaultDynamicSqlMapper(ApplicationContextHelper.getContext().getBean(SqlSession.class));
                }
            }
        }
        return dynamicSqlMapper;
    }

    /**
     * 设置实体类与仓库接口的映射关系
     */
    static void setEntityRepository(Class<?> entityClass, BaseRepositoryImpl<?> repository) {
        // A later registration for the same class replaces the earlier repository; publish and
        // remove fail their assertions for classes never registered here.
        ENTITY_REPOSITORY_MAP.put(entityClass, repository);
    }

    /**
     * 设置非草稿数据库表名映射
     */
    static void setPublishEntityTable(String tableName, EntityTable entityTable) {
        Assert.hasText(tableName,"error.data_invalid");
        // Keys are upper-cased so lookups ignore case. For example "demo" is stored as "DEMO", and
        // a lookup of "Demo" finds the same entry.
        TABLE_NAME_ENTITY_TABLE_MAP.put(tableName.toUpperCase(), entityTable);
        if (entityTable.isMultiLanguage()) {
            // The translation table is registered too, so both "demo" and "demo_tl" resolve to the
            // same EntityTable, and getPublishTableName decides which publish name to return.
            TABLE_NAME_ENTITY_TABLE_MAP.put(entityTable.getMultiLanguageTableName().toUpperCase(), entityTable);
        }
        ENTITY_CLASS_ENTITY_TABLE_MAP.put(entityTable.getEntityClass(), entityTable);
    }

    /**
     * 获取非草稿数据库表名
     */
    static String getPublishTableName(String tableName) {
        // tableName must not be null: toUpperCase passes null through and ConcurrentHashMap
        // rejects null keys. Unregistered names yield null.
        return Optional.ofNullable(TABLE_NAME_ENTITY_TABLE_MAP.get(toUpperCase(tableName))).map(entityTable -> {
            // A name matching the translation table gets the translation publish table; every
            // other registered name, including the base table, gets the base publish table.
            if (entityTable.isMultiLanguage() && tableName.equalsIgnoreCase(entityTable.getMultiLanguageTableName())) {
                return entityTable.getMultiLanguagePublishTableName();
            }
            return entityTable.getPublishTableName();
        }).orElse(null);
    }

    /**
     * 获取非草稿数据库表信息
     */
    static EntityTable getPublishEntityTable(String tableName) {
        // Same case-insensitive lookup returning the whole table info; a translation table name
        // maps to its base entity's info.
        return TABLE_NAME_ENTITY_TABLE_MAP.get(toUpperCase(tableName));
    }

    /**
     * 启用发布
     * @see PublishHelper#close()
     */
    public static void open() {
        // The flag is thread-local, so enabling it affects only repository calls made on this
        // thread.
        PUBLISH_ENABLE.set(true);
    }

    /**
     * 设置发布启用状态
     * @see PublishHelper#close()
     */
    public static void open(boolean open) {
        // Lets setMultiLanguage put back a flag value it saved earlier.
        PUBLISH_ENABLE.set(open);
    }

    /**
     * 关闭发布
     * @see PublishHelper#open()
     */
    public static void close() {
        PUBLISH_ENABLE.set(false);
    }

    /**
     * 发布是否启用
     */
    public static boolean isOpen() {
        // Reads the current thread's flag; every thread starts with false.
        return BooleanUtils.isTrue(PUBLISH_ENABLE.get());
    }

    /**
     * 包围发布动作，进行发布
     */
    public static void onPublish(Runnable runnable) {
        // Not nesting-aware: close() always resets the flag to false, even if publishing was
        // already on before this call, and also when the action throws.
        open();
        try {
            runnable.run();
        } finally {
            close();
        }
    }

    /**
     * 包围发布动作，进行发布
     */
    public static <T> T onPublish(Supplier<T> supplier) {
        // Same wrapping for actions that return a value; the flag is cleared after the supplier
        // returns or throws.
        open();
        try {
            return supplier.get();
        } finally {
            close();
        }
    }

    /**
     * 发布版本化
     */
    public static void publish(Object record) {
        // Defaults: every child class is published (null include set) and tenant isolation stays
        // on.
        publish(record, false);
    }

    /**
     * 发布版本化
     * 1、不启用租户数据隔离将【可能会覆盖或删除其他租户的版本】
     */
    public static void publish(Object record, boolean ignoreTenantIsolation) {
        publish(record, null, ignoreTenantIsolation);
    }

    /**
     * 发布版本化
     */
    public static void publish(Object record, Set<Class<?>> includeClasses) {
        publish(record, includeClasses, false);
    }

    /**
     * 发布版本化
     * 1、不启用租户数据隔离将【可能会覆盖或删除其他租户的版本】
     */
    public static void publish(Object record, Set<Class<?>> includeClasses, boolean ignoreTenantIsolation) {
        // A null record is ignored. The record's exact runtime class must be registered, because
        // the lookups use getClass(); a subclass of a registered entity fails the assertion.
        if (record == null) {
            return;
        }
        Assert.isTrue(ENTITY_CLASS_ENTITY_TABLE_MAP.containsKey(record.getClass()), record.getClass() + " no @Publish annotation added");
        BaseRepositoryImpl repository = ENTITY_REPOSITORY_MAP.get(record.getClass());
        Assert.notNull(repository, record.getClass() + " no matched BaseRepository");
        Map<Class<?>, Set<Class<?>>> publishTree = getPublishTree();
        // The caller's object is the draft; the published version comes from the same primary-key
        // lookup run with the publish flag set, and a null there leads to an insert.
        publish(record, getPublishRecord(record, repository), repository, record.getClass(), publishTree, includeClasses, ignoreTenantIsolation);
    }

    /**
     * 发布版本化
     */
    public static void publish(long primaryKey, Class<?> entityClass) {
        // Defaults: every child class and tenant isolation on.
        publish(primaryKey, entityClass, false);
    }

    /**
     * 发布版本化
     * 1、不启用租户数据隔离将【可能会覆盖或删除其他租户的版本】
     */
    public static void publish(long primaryKey, Class<?> entityClass, boolean ignoreTenantIsolation) {
        publish(primaryKey, entityClass, null, ignoreTenantIsolation);
    }

    /**
     * 发布版本化
     */
    public static void publish(long primaryKey, Class<?> entityClass, Set<Class<?>> includeClasses) {
        publish(primaryKey, entityClass, includeClasses, false);
    }

    /**
     * 发布版本化
     * 1、不启用租户数据隔离将【可能会覆盖或删除其他租户的版本】
     */
    public static void publish(long primaryKey, Class<?> entityClass, Set<Class<?>> includeClasses, boolean ignoreTenantIsolation) {
        // Unlike the record overload, both versions are loaded by key, so the draft comes from the
        // repository; a key with neither version makes the call a no-op.
        Assert.notNull(entityClass, "The type of entity class that needs to be published cannot be null");
        Assert.isTrue(ENTITY_CLASS_ENTITY_TABLE_MAP.containsKey(entityClass), entityClass + " no @Publish annotation added");
        BaseRepositoryImpl repository = ENTITY_REPOSITORY_MAP.get(entityClass);
        Assert.notNull(repository, entityClass + " no matched BaseRepository");
        Map<Class<?>, Set<Class<?>>> publishTree = getPublishTree();
        publish(getRecord(primaryKey, repository), getPublishRecord(primaryKey, repository), repository, entityClass, publishTree,
                includeClasses, ignoreTenantIsolation);
    }

    /**
     * 删除发布和草稿
     */
    public static void remove(Object record) {
        if (record == null) {
            return;
        }
        Assert.isTrue(ENTITY_CLASS_ENTITY_TABLE_MAP.containsKey(record.getClass()), record.getClass() + " no @Publish annotation added");
        BaseRepositoryImpl repository = ENTITY_REPOSITORY_MAP.get(record.getClass());
        Assert.notNull(repository, record.getClass() + " no matched BaseRepository");
        // The draft tree is deleted first, then the published version is looked up by the same
        // record and its tree deleted; each recursive remove visits only children of its own side.
        Map<Class<?>, Set<Class<?>>> publishTree = getPublishTree();

        // remove draft
        remove(record, false, repository, record.getClass(), publishTree);

        // remove publish
        remove(getPublishRecord(record, repository), true, repository, record.getClass(), publishTree);
    }

    /**
     * 删除发布和草稿
     */
    public static void remove(long primaryKey, Class<?> entityClass) {
        Assert.isTrue(ENTITY_CLASS_ENTITY_TABLE_MAP.containsKey(entityClass), entityClass + " no @Publish annotation added");
        BaseRepositoryImpl repository = ENTITY_REPOSITORY_MAP.get(entityClass);
        Assert.notNull(repository, entityClass + " no matched BaseRepository");
        // Here the published tree goes first, then the draft tree; a version missing for this key
        // is skipped by the null check in the recursive remove.
        Map<Class<?>, Set<Class<?>>> publishTree = getPublishTree();

        // remove publish
        remove(getPublishRecord(primaryKey, repository), true, repository, entityClass, publishTree);

        // remove draft
        remove(getRecord(primaryKey, repository), false, repository, entityClass, publishTree);
    }

    /**
     * 撤销发布
     */
    public static void removePublish(Object record) {
        if (record == null) {
            return;
        }
        Assert.isTrue(ENTITY_CLASS_ENTITY_TABLE_MAP.containsKey(record.getClass()), record.getClass() + " no @Publish annotation added");
        BaseRepositoryImpl repository = ENTITY_REPOSITORY_MAP.get(record.getClass());
        Assert.notNull(repository, record.getClass() + " no matched BaseRepository");
        // Only the published version and its published descendants are deleted; the draft rows
        // stay.
        Map<Class<?>, Set<Class<?>>> publishTree = getPublishTree();

        // remove publish
        remove(getPublishRecord(record, repository), true, repository, record.getClass(), publishTree);
    }

    /**
     * 撤销发布
     */
    public static void removePublish(long primaryKey, Class<?> entityClass) {
        Assert.isTrue(ENTITY_CLASS_ENTITY_TABLE_MAP.containsKey(entityClass), entityClass + " no @Publish annotation added");
        BaseRepositoryImpl repository = ENTITY_REPOSITORY_MAP.get(entityClass);
        Assert.notNull(repository, entityClass + " no matched BaseRepository");
        Map<Class<?>, Set<Class<?>>> publishTree = getPublishTree();

        // remove publish
        remove(getPublishRecord(primaryKey, repository), true, repository, entityClass, publishTree);
    }

    /**
     * 发布版本化，更新已发布
     */
    protected static void publish(Object draft, Object published, BaseRepositoryImpl repository, Class<?> entityClass,
                                  Map<Class<?>, Set<Class<?>>> publishTree, Set<Class<?>> includeClasses, boolean ignoreTenantIsolation) {
        // Entity table of the class being handled at this level of the recursion, used for the
        // publish-status column.
        EntityTable entityTable = ENTITY_CLASS_ENTITY_TABLE_MAP.get(entityClass);
        Long tenantId = getTenantIdFromEnvironment();
        // Writing is allowed when isolation is ignored, when no user tenant is known, or when
        // either version carries the current tenant. getTenantId falls back to the environment
        // tenant when a record has no TENANT_ID value, so such records always pass. Example:
        // environment tenant 7, draft tenant 0, published tenant 7, allowed through the published
        // version.
        boolean allowed = ignoreTenantIsolation || tenantId == null || published != null && tenantId.equals(getTenantId(published))
                || draft != null && tenantId.equals(getTenantId(draft));
        // When not allowed, nothing is written at this level, but the child loop below still runs.
        if (allowed) {
            // The draft's own status is set to PUBLISHED and saved first; because setPublished
            // changes the draft object itself, the copy written next carries the PUBLISHED status
            // as well.
            if (draft != null && entityTable.getPublishStatusColumn() != null &&
                    isNotPublished(draft, entityTable.getPublishStatusColumn().getProperty())) {
                // If the draft is not published, update to published
                updateRecordPublishStatus(setPublished(draft, entityTable.getPublishStatusColumn().getProperty()), repository,
                        entityTable.getPublishStatusColumn().getProperty());
            }
            // Draft only means insert, both means update, published only means delete; with
            // neither, the method returns before visiting children.
            if (draft != null && published == null) {
                insertPublishRecord(draft, repository);
            } else if (draft != null) {
                updatePublishRecord(draft, published, repository);
            } else if (published != null) {
                deletePublishRecord(published, repository);
            } else {
                return;
            }
        }

        // publish children
        for (Class<?> childEntityClass : publishTree.getOrDefault(entityClass, Collections.emptySet())) {
            // Only the child classes listed in includeClasses are published (null: all). A class left
            // out is skipped here, and so is its whole subtree.
            if (includeClasses != null && !includeClasses.contains(childEntityClass)) {
                continue;
            }
            // Children are keyed by primary key, so a draft child and a published child with the
            // same key pair up. Published children are searched under the published parent, or
            // under the draft when nothing is published yet.
            BaseRepositoryImpl childRepository = ENTITY_REPOSITORY_MAP.get(childEntityClass);
            Assert.notNull(childRepository, entityClass + " no matched BaseRepository");

            // draft / publish
            Map<Object, Object> draftChildrenMap = mapChildren(draft, childEntityClass, childRepository, ignoreTenantIsolation);
            // publish / publish
            Map<Object, Object> publishedChildrenMap = mapPublishChildren(Optional.ofNullable(published).orElse(draft),
                    childEntityClass, childRepository, ignoreTenantIsolation);
            // remove expired published
            publishedChildrenMap.forEach((key, publishedChild) -> {
                // Published children missing among the drafts are deleted before the drafts are
                // written. Example: draft keys {1,2}, published keys {2,3}: 3 is deleted with its
                // subtree, then 1 is inserted and 2 updated.
                if (!draftChildrenMap.containsKey(key)) {
                    // A null draft sends the recursive call into the delete branch, and its draft
                    // child map is empty, so the whole published subtree is removed.
                    publish(null, publishedChild, childRepository, childEntityClass, publishTree, includeClasses, ignoreTenantIsolation);
                }
            });
            // update child by current pk
            draftChildrenMap.forEach((key, draftChild) -> publish(draftChild, publishedChildrenMap.get(key), childRepository,
                    childEntityClass, publishTree, includeClasses, ignoreTenantIsolation));
        }
    }

    /**
     * 删除发布或草稿数据及其子级
     */
    protected static void remove(Object record, boolean published, BaseRepositoryImpl repository, Class<?> entityClass,
                                 Map<Class<?>, Set<Class<?>>> publishTree) {
        // Null records, such as a version that was never published, end the recursion quietly.
        if (record == null) {
            return;
        }
        // The record is deleted before its children are listed; the children are found by
        // foreign-key values read from the in-memory record, not from the deleted row.
        if (published) {
            deletePublishRecord(record, repository);
        } else {
            deleteRecord(record, repository);
        }

        for (Class<?> childEntityClass : publishTree.getOrDefault(entityClass, Collections.emptySet())) {
            BaseRepositoryImpl childRepository = ENTITY_REPOSITORY_MAP.get(childEntityClass);
            Assert.notNull(childRepository, entityClass + " no matched BaseRepository");

            // remove children
            List<?> children = published ? listPublishChildren(record, childEntityClass, childRepository, false) :
                    listChildren(record, childEntityClass, childRepository, false);
            // Children are listed with tenant isolation on, so only rows of the current tenant and
            // the default tenant are removed; each child is removed from the same side, draft or
            // published, as its parent.
            children.forEach(child -> remove(child, published, childRepository, childEntityClass,
                    publishTree));
        }
    }

    protected static Object getRecord(Object primaryKey, BaseRepositoryImpl repository) {
        // The key is passed through unchanged: a whole entity in the record overloads, a Long in
        // the key overloads.
        return repository.selectByPrimaryKey(primaryKey);
    }

    /**
     * 发布状态下，查询对应已发布数据版本
     */
    protected static Object getPublishRecord(Object record, BaseRepositoryImpl repository) {
        // Same lookup as getRecord, run with the publish flag set.
        return onPublish(() -> getRecord(record, repository));
    }

    /**
     * 查询子节点数据
     *
     * @param ignoreTenantIsolation 是否忽略租户隔离【忽略会覆盖包括其他租户】
     * @return 子级草稿实体集合
     */
    protected static List<?> listChildren(Object parent, Class<?> childEntityClass, BaseRepositoryImpl<?> repository, boolean ignoreTenantIsolation) {
        // A null parent, e.g. when neither version exists, yields no children.
        if (parent == null) {
            return Collections.emptyList();
        }

        EntityTable entityTable = ENTITY_CLASS_ENTITY_TABLE_MAP.get(childEntityClass);
        List<EntityColumn> publishParentList = entityTable.getPublishParentList();
        // Child classes without publish-parent columns cannot be reached through a foreign key and
        // get an empty list.
        if (CollectionUtils.isEmpty(publishParentList)) {
            return Collections.emptyList();
        }

        Condition.Builder conditionBuilder = Condition.builder(childEntityClass);
        Sqls where = Sqls.custom();
        conditionBuilder.andWhere(where);

        // Each parent-link column adds an equality. Example: a child column parentId whose link
        // reads the parent's single key gives parentId = 100 for a parent with id 100; a link with
        // no entry for the parent's class and no default yields null.
        publishParentList.forEach((publishParentColumn) -> where.andEqualTo(publishParentColumn.getProperty(),
                getPublishParentValue(parent, publishParentColumn.getPublishParentList())));

        // With isolation on, the first column named TENANT_ID limits rows to the environment
        // tenant or BaseConstants.DEFAULT_TENANT_ID; classes without such a column are not
        // filtered.
        if (!ignoreTenantIsolation) {
            for (EntityColumn entityColumn : entityTable.getEntityClassColumns()) {
                if (TENANT_ID.equalsIgnoreCase(entityColumn.getColumn())) {
                    where.andIn(entityColumn.getProperty(), Arrays.asList(getTenantIdFromEnvironment(), BaseConstants.DEFAULT_TENANT_ID));
                    break;
                }
            }
        }
        // The query runs under whatever publish flag the caller has set, which is how
        // listPublishChildren reuses this method.
        return repository.selectByCondition(conditionBuilder.build());
    }

    /**
     * 发布状态下，查询子节点数据
     *
     * @param ignoreTenantIsolation 是否忽略租户隔离【忽略会覆盖包括其他租户】
     * @return 子级已发布版本实体集合
     */
    protected static List<?> listPublishChildren(Object parent, Class<?> childEntityClass, BaseRepositoryImpl<?> repository,
                                                 boolean ignoreTenantIsolation) {
        return onPublish(() -> listChildren(parent, childEntityClass, repository, ignoreTenantIsolation));
    }

    /**
     * 查询子节点数据，按主键映射
     *
     * @return map(PK, record)
     */
    protected static Map<Object, Object> mapChildren(Object parent, Class<?> childEntityClass, BaseRepositoryImpl<?> repository,
                                                     boolean ignoreTenantIsolation) {
        EntityTable entityTable = ENTITY_CLASS_ENTITY_TABLE_MAP.get(childEntityClass);
        // Keys come from getPrimaryKeyValue: a bare value for one key column, a list for composite
        // keys. Collectors.toMap throws IllegalStateException if two children share a key.
        return listChildren(parent, childEntityClass, repository, ignoreTenantIsolation).stream().collect(Collectors
                .toMap((value) -> getPrimaryKeyValue(value, entityTable.getEntityClassPkColumns()), Function.identity()));
    }

    /**
     * 发布状态下，查询子节点数据，按主键映射
     *
     * @return map(PK, record)
     */
    protected static Map<Object, Object> mapPublishChildren(Object parent, Class<?> childEntityClass, BaseRepositoryImpl<?> repository,
                                                            boolean ignoreTenantIsolation) {
        return onPublish(() -> mapChildren(parent, childEntityClass, repository, ignoreTenantIsolation));
    }

    /**
     * 发布状态下，插入已发布数据
     */
    protected static void insertPublishRecord(Object record, BaseRepositoryImpl repository) {
        // Translations are loaded onto the draft, then the draft object itself is inserted with
        // the flag set.
        onPublish(() -> repository.insertSelective(setMultiLanguage(record, repository)));
    }

    /**
     * 草稿状态下，更新发布状态字段
     */
    protected static void updateRecordPublishStatus(Object draft, BaseRepositoryImpl repository, String publishStatusFieldName) {
        // Only the publish-status property is named, so this draft update covers that single
        // field.
        repository.updateOptional(draft, publishStatusFieldName);
    }

    /**
     * 发布状态下，更新已发布数据
     */
    protected static void updatePublishRecord(Object draft, Object published, BaseRepositoryImpl repository) {
        // The published version number is copied onto the caller's draft object in place, and only
        // when both records are AuditDomain instances.
        if (draft instanceof AuditDomain && published instanceof AuditDomain) {
            // skip optimistic lock check
            ((AuditDomain) draft).setObjectVersionNumber(((AuditDomain) published).getObjectVersionNumber());
        }
        onPublish(() -> repository.updateByPrimaryKey(setMultiLanguage(draft, repository)));
    }

    /**
     * 草稿状态下，删除数据
     */
    protected static void deleteRecord(Object record, BaseRepositoryImpl repository) {
        repository.deleteByPrimaryKey(record);
    }

    /**
     * 发布状态下，删除数据
     */
    protected static void deletePublishRecord(Object published, BaseRepositoryImpl repository) {
        onPublish(() -> repository.deleteByPrimaryKey(published));
    }

    /**
     * 获取外键关联对象的值<br>
     * 1、如果未指定关联对象，则作为默认值，仅在没有匹配的关联对象时使用<br>
     * 2、如果未指定字段名称，则自动取关联主键字段值<br>
     */
    @SuppressWarnings("squid:S3011")
    private static Object getPublishParentValue(Object record, List<EntityColumnPublishParent> publishParentList) {
        // Picks the link entry for the parent's class, compared by class name. The first entry
        // without a parent is the default; any matching entry replaces it, and the last match
        // wins. Example: entries [default, A, B] with a parent of class B give B's entry; a parent
        // of class C gets the default; no default and no match gives a warning and null.
        if (record == null) {
            return null;
        }

        EntityColumnPublishParent publishParent = null;
        for (EntityColumnPublishParent entityColumnPublishParent : publishParentList) {
            if (entityColumnPublishParent.getParent() == null && publishParent == null) {
                // 如果为默认值，则仅在没有匹配成功时使用
                publishParent = entityColumnPublishParent;
            } else if (entityColumnPublishParent.getParent() != null && Objects.equals(entityColumnPublishParent.getParent().getName(),
                    record.getClass().getName())) {
                // 匹配成功
                publishParent = entityColumnPublishParent;
            }
        }

        if (publishParent == null) {
            logger.warn("[PUBLISH] The published field specified by the child was not found in the class {}", record.getClass());
            return null;
        }

        try {
            // A named field is read by reflection from the parent, whatever its visibility.
            if (StringUtils.hasText(publishParent.getField())) {
                return FieldUtils.readField(record, publishParent.getField(), true);
            }

            // Otherwise the parent's own primary key is used; unregistered parent classes give
            // null, and zero or several key columns are rejected.
            EntityTable entityTable = ENTITY_CLASS_ENTITY_TABLE_MAP.get(record.getClass());
            if (entityTable == null) {
                return null;
            }

            Set<EntityColumn> pkColumnSet = entityTable.getEntityClassPkColumns();
            if (pkColumnSet == null || pkColumnSet.size() != 1) {
                // 仅支持一个且只有一个主键
                throw new IllegalArgumentException("Only supports one and only one primary key : " + record.getClass());
            }

            // 取主键
            return FieldUtils.readField(record, pkColumnSet.stream().findFirst().map(EntityColumn::getProperty).orElse(null), true);
        } catch (IllegalAccessException e) {
            // Reflection access failures are rethrown as IllegalArgumentException naming the
            // class.
            throw new IllegalArgumentException(String.format("Unable to read domains in class %s", record.getClass()), e);
        }
    }

    private static Object getTenantId(Object record) {
        // Falls back to the environment tenant when the record yields none, so in publish a record
        // without a tenant value counts as belonging to the current tenant.
        return Optional.ofNullable(getTenantIdFromRecord(record)).orElseGet(PublishHelper::getTenantIdFromEnvironment);
    }

    private static Object getTenantIdFromRecord(Object record) {
        if (record == null) {
            return null;
        }

        // The record's class must be registered; the first column named TENANT_ID in any case is
        // read, and classes with none return null.
        EntityTable entityTable = ENTITY_CLASS_ENTITY_TABLE_MAP.get(record.getClass());
        for (EntityColumn entityColumn : entityTable.getEntityClassColumns()) {
            if (TENANT_ID.equalsIgnoreCase(entityColumn.getColumn())) {
                try {
                    return FieldUtils.readField(record, entityColumn.getProperty(), true);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(String.format("Unable to read domains in class %s", record.getClass()), e);
                }
            }
        }
        return null;
    }

    private static Long getTenantIdFromEnvironment() {
        // Tenant of the current user from DetailsHelper; null without user details, which publish
        // treats as no tenant restriction.
        CustomUserDetails userDetails = DetailsHelper.getUserDetails();
        if (userDetails != null) {
            return userDetails.getTenantId();
        }
        return null;
    }

    /**
     * 获取实体类的发布状态字段是否为非已发布
     */
    @SuppressWarnings("squid:S3011")
    private static boolean isNotPublished(Object draft, String publishStatusFieldName) {
        try {
            // Compares the string form of the field with the name of PUBLISHED, so a String field
            // or the enum both work; a null field reads as "null" and counts as not published.
            return !PublishStatusValue.PUBLISHED.name().equals(String.valueOf(FieldUtils.readField(draft, publishStatusFieldName, true)));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(String.format("Unable to read domains value in class %s", draft.getClass()), e);
        }
    }

    /**
     * 将实体类的发布状态字段修改为已发布
     */
    @SuppressWarnings("squid:S3011")
    private static Object setPublished(Object draft, String publishStatusFieldName) {
        try {
            // A missing field leaves the draft unchanged; String fields receive the enum name,
            // PublishStatusValue fields the constant, and any other type is rejected.
            Field field = FieldUtils.getField(draft.getClass(), publishStatusFieldName, true);
            if (field == null) {
                return draft;
            }
            if (field.getType().equals(String.class)) {
                FieldUtils.writeField(field, draft, PublishStatusValue.PUBLISHED.name(), true);
            } else if (field.getType().equals(PublishStatusValue.class)) {
                FieldUtils.writeField(field, draft, PublishStatusValue.PUBLISHED, true);
            } else {
                throw new IllegalArgumentException(String.format("Publish Status not supported by %s in class %s", field.getType(), draft.getClass()));
            }
            return draft;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(String.format("Unable to write domains value in class %s", draft.getClass()), e);
        }
    }

    /**
     * 将多语言翻译记录写入实体（如果存在）<br>
     * 1、如果非AuditDomain，则不处理
     */
    private static Object setMultiLanguage(Object record, BaseRepositoryImpl repository) {
        // Only AuditDomain records whose table has translation columns and key columns are
        // enriched; any other record is returned untouched. The table info comes from EntityHelper
        // for the repository's entity class.
        if (record instanceof AuditDomain) {
            EntityTable entityTable = EntityHelper.getEntityTable(repository.getEntityClass());
            if (entityTable.isMultiLanguage() && !CollectionUtils.isEmpty(entityTable.getMultiLanguageColumns()) &&
                    !CollectionUtils.isEmpty(entityTable.getEntityClassPkColumns())) {
                // 查询翻译记录
                Pair<String, Object> query = buildMultiLanguageQuery(entityTable, record);
                // The translation query runs with the publish flag cleared, and the caller's
                // earlier flag value is put back after it returns.
                boolean isOpen = isOpen();
                open(false);
                List<Map<String, Object>> multiLanguageValueList = getDynamicSqlMapper().selectList(query.getFirst(), query.getSecond());
                open(isOpen);

                // values
                Map<String, Map<String, String>> multiLanguageValueMap = new HashMap<>();
                // columnField
                Map<String, String> columnFieldMap = entityTable.getMultiLanguageColumns().stream()
                        .filter(entityColumn -> entityColumn.getColumn() != null).collect(Collectors
                                .toMap((entityColumn -> entityColumn.getColumn().toUpperCase()), EntityColumn::getProperty));
                // Builds property to (lang to value). Example: row {LANG: "en_US", NAME: "Box"}
                // with column map {NAME to name} adds name to {en_US to "Box"}. Rows without a
                // lang value, null values and unmapped columns are skipped; a later row with the
                // same lang overwrites.
                for (Map<String, Object> multiLanguageValue : multiLanguageValueList) {
                    // One-element array so the lambda below can assign the row's language.
                    final String[] lang = new String[1];
                    multiLanguageValue.forEach((column, value) -> {
                        if ("lang".equalsIgnoreCase(column)) {
                            lang[0] = String.valueOf(value);
                        }
                    });
                    if (StringUtils.hasText(lang[0])) {
                        multiLanguageValue.forEach((column, value) -> {
                            if (value == null || column == null) {
                                return;
                            }
                            String field = columnFieldMap.get(column.toUpperCase());
                            if (field != null) {
                                multiLanguageValueMap.computeIfAbsent(field, (k) -> new HashMap<>()).put(lang[0], String.valueOf(value));
                            }
                        });
                    }
                }

                ((AuditDomain) record).set_tls(multiLanguageValueMap);
            }
        }
        // The same object is returned, now holding the translation map, which is empty when the
        // query found no rows.
        return record;
    }

    /**
     * 构造查询翻译语句
     */
    private static Pair<String, Object> buildMultiLanguageQuery(EntityTable entityTable, Object record) {
        // Example: columns NAME and DESCRIPTION, table demo_tl, key ID give "<script>SELECT lang,
        // NAME, DESCRIPTION FROM demo_tl WHERE ID = #{arg0}</script>" with arguments {arg0: the
        // record's ID}. Key values are bound as named parameters arg0, arg1 and so on, while
        // column and table names are inserted as text.
        StringBuilder multiLanguageQuery = new StringBuilder("<script>SELECT ");
        multiLanguageQuery.append("lang").append(", ");

        Map<String, Object> argMap = new HashMap<>();

        int cnt = 0;
        int size = entityTable.getMultiLanguageColumns().size();
        for (EntityColumn multiLanguageColumn : entityTable.getMultiLanguageColumns()) {
            multiLanguageQuery.append(multiLanguageColumn.getColumn());
            // Separators go between names only, never after the last one.
            if (++cnt < size) {
                multiLanguageQuery.append(", ");
            }
        }

        multiLanguageQuery.append(" FROM ").append(entityTable.getMultiLanguageTableName()).append(" WHERE ");
        cnt = 0;
        size = entityTable.getEntityClassPkColumns().size();
        for (EntityColumn pkColumn : entityTable.getEntityClassPkColumns()) {
            try {
                String argName = "arg" + cnt;
                multiLanguageQuery.append(pkColumn.getColumn()).append(" = #{").append(argName).append("}");
                argMap.put(argName, getPrimaryKeyValue(record, pkColumn));
                if (++cnt < size) {
                    multiLanguageQuery.append(" AND ");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(String.format("Unable to read domains in class %s", record.getClass()), e);
            }
        }

        return Pair.of(multiLanguageQuery.append("</script>").toString(), argMap);
    }

    /**
     * Reads each key property in the set's iteration order; one key gives the bare value and
     * several give a list, so both child maps in publish build comparable keys. A null record
     * gives null.
     */
    @SuppressWarnings("squid:S3011")
    private static Object getPrimaryKeyValue(Object record, Set<EntityColumn> entityClassPkColumns) {
        if (record == null) {
            return null;
        }
        try {
            List<Object> primaryKeyValueList = new ArrayList<>(entityClassPkColumns.size());
            for (EntityColumn primaryKeyColumn : entityClassPkColumns) {
                primaryKeyValueList.add(getPrimaryKeyValue(record, primaryKeyColumn));
            }
            return primaryKeyValueList.size() == 1 ? primaryKeyValueList.get(0) : primaryKeyValueList;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(String.format("Unable to read domains in class %s", record.getClass()), e);
        }
    }

    @SuppressWarnings("squid:S00103")
    private static Object getPrimaryKeyValue(Object record, EntityColumn primaryKeyColumn) throws IllegalAccessException {
        // Reads the key property by reflection regardless of visibility; the checked exception is
        // left to callers.
        return FieldUtils.readField(record, primaryKeyColumn.getProperty(), true);
    }

    /**
     * Renders a value as SQL literal text: null as the word null, strings wrapped in single
     * quotes, anything else through String.valueOf.
     */
    @SuppressWarnings("unused")
    private static String toSqlArgument(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return "'" + value + "'";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * 根据实体类信息获取发布树<br>
     * 注1：未设置parent时，认为其为一级实体类，对应默认父级null<br>
     * 注2：同一个子级可以有多个父级<br>
     */
    protected static synchronized Map<Class<?>, Set<Class<?>>> getPublishTree() {
        // Built once under the class lock and reused afterwards; entity tables registered after
        // the first call never appear in it.
        if (publishTree != null) {
            return publishTree;
        }
        publishTree = new HashMap<>(8);

        // 寻找子实体类
        Map<Class<?>, List<EntityTable>> parentEntityTableMap = new HashMap<>();
        for (EntityTable entityTable : ENTITY_CLASS_ENTITY_TABLE_MAP.values()) {
            Class<?>[] publishParentClass = entityTable.getPublishParentClass();
            if (publishParentClass == null || publishParentClass.length == 0) {
                // Tables without parent classes are roots grouped under a null key, which HashMap
                // allows; a table with several parents is listed under each of them.
                parentEntityTableMap.computeIfAbsent(null, (k) -> new ArrayList<>()).add(entityTable);
            } else {
                for (Class<?> parentClass : publishParentClass) {
                    parentEntityTableMap.computeIfAbsent(parentClass, (k) -> new ArrayList<>()).add(entityTable);
                }
            }
        }

        // Breadth-first walk from the roots: pop takes from the head and addAll appends at the
        // tail. Example: root A, B declaring A, C declaring B give {A:{B}, B:{C}, C:{}}. Every
        // visited class gets an entry, leaves an empty set; classes whose parents never lead back
        // to a root stay out of the tree.
        ArrayDeque<EntityTable> parentDeque = new ArrayDeque<>(parentEntityTableMap.getOrDefault(null, Collections.emptyList()));
        while (!parentDeque.isEmpty()) {
            Class<?> parent = parentDeque.pop().getEntityClass();
            Set<Class<?>> children = publishTree.computeIfAbsent(parent, k -> new HashSet<>());
            List<EntityTable> childrenEntityTable = parentEntityTableMap.getOrDefault(parent, Collections.emptyList());
            // A child with two parents is queued once per parent; the set keeps its entry unique.
            parentDeque.addAll(childrenEntityTable);
            childrenEntityTable.forEach(child -> children.add(child.getEntityClass()));
        }

        return publishTree;
    }

    private static String toUpperCase(String value) {
        // Null-tolerant upper-casing for the case-insensitive table name keys.
        return value == null ? null : value.toUpperCase();
    }
}
