/*
 * Generic repository that forwards CRUD calls to the injected BaseMapper and, for multi-language
 * AuditDomain entities, keeps the translation table in step. Inserts and primary-key updates
 * rewrite the record's translations after the main statement, and deletes remove translations
 * before the main row. Translation SQL is built as script text on each call and run through a
 * DefaultDynamicSqlMapper that wraps the injected SqlSession. The entity class is resolved from
 * the subclass's generic argument, so a subclass must bind T to a concrete type.
 */
package org.torraro.mybatis.base.impl;

import io.pelnetro.mybatis.common.BaseMapper;
import io.pelnetro.mybatis.domain.AuditDomain;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.domain.EntityTable;
import io.pelnetro.mybatis.helper.EntityHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.session.SqlSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.torraro.mybatis.DynamicSqlMapper;
import org.torraro.mybatis.impl.DefaultDynamicSqlMapper;

/**
 * 实体仓库，交给 BaseMapper 执行；多语言实体同时维护翻译表 &lt;表名&gt;_tl
 *
 * @param <T> 实体类型
 */
public abstract class BaseRepositoryImpl<T> {
    @Autowired
    protected BaseMapper<T> mapper;

    @Autowired
    private SqlSession sqlSession;

    public Class<?> getEntityClass() {
        // ArticleRepository extends BaseRepositoryImpl<Article> and so resolves to Article; a
        // subclass that leaves T unbound gets null.
        return ResolvableType.forClass(getClass()).as(BaseRepositoryImpl.class).resolveGeneric(0);
    }

    /**
     * @param key 主键值或实体
     */
    public T selectByPrimaryKey(Object key) {
        return mapper.selectByPrimaryKey(key);
    }

    public List<T> selectByCondition(Object condition) {
        return mapper.selectByCondition(condition);
    }

    public int insertSelective(T record) {
        // Translations are written after the main insert and read the primary key from the record
        // as it stands at that point.
        int count = mapper.insertSelective(record);
        saveTls(record);
        return count;
    }

    public int updateOptional(T record, String... optional) {
        return mapper.updateOptional(record, optional);
    }

    public int updateByPrimaryKey(T record) {
        int count = mapper.updateByPrimaryKey(record);
        saveTls(record);
        return count;
    }

    /**
     * @param key 主键值或实体
     */
    public int deleteByPrimaryKey(Object key) {
        // Translations go first; key is the DELETE parameter, so a single-column key can be a bare
        // value, while a composite key needs an object exposing each key property.
        if (isMultiLanguage()) {
            deleteTls(key);
        }
        return mapper.deleteByPrimaryKey(key);
    }

    private boolean isMultiLanguage() {
        // Both conditions are needed: _tls is only read through AuditDomain, and the table must be
        // flagged multi-language.
        return AuditDomain.class.isAssignableFrom(getEntityClass()) && EntityHelper.getEntityTable(getEntityClass()).isMultiLanguage();
    }

    /**
     * _tls 不为 null 时，以其替换该记录的翻译，每种语言一行
     */
    private void saveTls(T record) {
        // The map is keyed by property and then by language. Null leaves existing translations
        // untouched; an empty map deletes them all and inserts none.
        Map<String, Map<String, String>> tls = isMultiLanguage() ? ((AuditDomain) record).get_tls() : null;
        if (tls == null) {
            return;
        }
        // Delete-then-insert replaces the whole translation set, so languages absent from _tls are
        // removed.
        deleteTls(record);
        EntityTable entityTable = EntityHelper.getEntityTable(getEntityClass());
        Set<EntityColumn> pkColumns = entityTable.getEntityClassPkColumns();
        // Key columns come first, then translated columns; the same list orders both the column
        // names and the holders.
        List<EntityColumn> columns = Stream.concat(pkColumns.stream(), entityTable.getMultiLanguageColumns().stream())
                .collect(Collectors.toList());
        // For key id and translated title this gives "INSERT INTO <tl table> (lang, id, title)
        // VALUES (#{lang}, #{id}, #{title})".
        String script = "<script>INSERT INTO " + entityTable.getMultiLanguageTableName() + " (lang, "
                + columns.stream().map(EntityColumn::getColumn).collect(Collectors.joining(", ")) + ") VALUES (#{lang}, "
                + columns.stream().map(column -> "#{" + column.getProperty() + "}").collect(Collectors.joining(", ")) + ")</script>";
        // Languages are the union over all fields; if title has "en" and "zh", two rows are
        // inserted.
        Set<String> langs = tls.values().stream().flatMap(values -> values.keySet().stream()).collect(Collectors.toSet());
        for (String lang : langs) {
            Map<String, Object> param = new HashMap<>();
            param.put("lang", lang);
            for (EntityColumn column : entityTable.getMultiLanguageColumns()) {
                // A field missing from _tls, or lacking a given language, is inserted as null for
                // that row.
                param.put(column.getProperty(), tls.getOrDefault(column.getProperty(), Collections.emptyMap()).get(lang));
            }
            for (EntityColumn column : pkColumns) {
                try {
                    // Key values are read straight from the field with forced access, bypassing
                    // getters.
                    param.put(column.getProperty(), FieldUtils.readField(column.getField(), record, true));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(String.format("Unable to read domains in class %s", record.getClass()), e);
                }
            }
            dynamicSqlMapper().update(script, param);
        }
    }

    private void deleteTls(Object key) {
        EntityTable entityTable = EntityHelper.getEntityTable(getEntityClass());
        dynamicSqlMapper().update("<script>DELETE FROM " + entityTable.getMultiLanguageTableName() + " WHERE "
                + entityTable.getEntityClassPkColumns().stream().map(column -> column.getColumn() + " = #{" + column.getProperty() + "}")
                .collect(Collectors.joining(" AND ")) + "</script>", key);
    }

    private DynamicSqlMapper dynamicSqlMapper() {
        // A new wrapper per call is cheap, because statement ids are cached statically inside
        // DefaultDynamicSqlMapper.
        return new DefaultDynamicSqlMapper(sqlSession);
    }
}
