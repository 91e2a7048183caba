/*
 * Builds the XML script behind each BaseMapper method from the entity's cached EntityTable.
 * Single-row methods assemble SQL here. select, update and columns share the rule that columns
 * missing from the published table are wrapped in a !publishOpen test. The batch methods only pick
 * a ScriptProvider kind and an assign-key flag, then hand the work to the provider MapperHelper
 * selects. Every method runs once per statement at startup, when MapperHelper.processConfiguration
 * compiles the returned text.
 */
package io.pelnetro.mybatis.provider;

import io.pelnetro.mybatis.annotation.VersionAudit;
import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.domain.EntityTable;
import io.pelnetro.mybatis.helper.EntityHelper;
import io.pelnetro.mybatis.helper.MapperHelper;
import io.pelnetro.mybatis.helper.MapperTemplate;
import io.pelnetro.mybatis.helper.SqlHelper;
import io.pelnetro.mybatis.script.BatchInsertOptionalScriptProvider;
import io.pelnetro.mybatis.script.BatchInsertScriptProvider;
import io.pelnetro.mybatis.script.BatchInsertSelectiveScriptProvider;
import io.pelnetro.mybatis.script.ScriptProvider;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.GeneratedValue;

import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.torraro.mybatis.helper.AutoFillHelper;
import org.torraro.mybatis.helper.AutoFillSqlHelper;

/**
 * BaseMapper 各方法的脚本
 */
public class BaseProvider extends MapperTemplate {
    public BaseProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    public String selectByPrimaryKey(MappedStatement ms) {
        EntityTable entityTable = EntityHelper.getEntityTable(getEntityClass(ms));
        // Example: key columns id and tenant_id give WHERE id = #{id} AND tenant_id = #{tenantId}.
        // With no prefix, the values come from the parameter itself, whether that is a key value
        // or an entity.
        return select(entityTable) + wherePrimaryKey(entityTable, "");
    }

    /**
     * 条件中的列名来自实体信息，值为参数
     */
    public String selectByCondition(MappedStatement ms) {
        // Column text is inlined through ${} while values are bound through #{}. With no criteria,
        // <where> emits nothing and every row matches.
        return select(EntityHelper.getEntityTable(getEntityClass(ms)))
                + " <where><foreach collection=\"criteria\" item=\"criterion\"> AND ${criterion.column} <choose>"
                + "<when test=\"criterion.listValue\">IN <foreach collection=\"criterion.value\" item=\"value\" open=\"(\""
                + " separator=\",\" close=\")\">#{value}</foreach></when>"
                + "<otherwise>= #{criterion.value}</otherwise></choose></foreach></where>";
    }

    public String insertSelective(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
        // Only the first key with @GeneratedValue that is not a UUID gets JDBC generated-key
        // retrieval. MetaObject writes the statement's private key settings once, while the script
        // is being built.
        entityTable.getEntityClassPkColumns().stream()
                .filter(column -> !column.isUuid() && column.getField().isAnnotationPresent(GeneratedValue.class))
                .findFirst().ifPresent(column -> {
                    MetaObject metaObject = SystemMetaObject.forObject(ms);
                    metaObject.setValue("keyGenerator", Jdbc3KeyGenerator.INSTANCE);
                    metaObject.setValue("keyProperties", new String[]{column.getProperty()});
                    metaObject.setValue("keyColumns", new String[]{column.getColumn()});
                });
        // Both trims use the same filter and column order, so the n-th column lines up with the
        // n-th value. Auto-fill columns are always listed, and other columns only when their
        // property is not null. suffixOverrides removes the trailing comma.
        return insertBinds(entityClass) + SqlHelper.insertIntoTable(entityClass, tableName(entityClass))
                + "<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">"
                + columns(entityTable, EntityColumn::isInsertable, column -> AutoFillHelper.isAutoFill(column)
                ? column.getColumn() + "," : ifNotNull(column, column.getColumn() + ","))
                + "</trim> VALUES <trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">"
                + columns(entityTable, EntityColumn::isInsertable, column -> AutoFillHelper.isAutoFill(column)
                ? AutoFillSqlHelper.getAutoFillSql(column, SqlCommandType.INSERT, ",", "", false)
                : ifNotNull(column, "#{" + column.getProperty() + "},"))
                + "</trim>";
    }

    public String updateOptional(MappedStatement ms) {
        // The optional form reads properties under record., matching the @Param names on the
        // mapper method.
        return update(ms, true);
    }

    public String updateByPrimaryKey(MappedStatement ms) {
        return update(ms, false);
    }

    public String deleteByPrimaryKey(MappedStatement ms) {
        EntityTable entityTable = EntityHelper.getEntityTable(getEntityClass(ms));
        return "DELETE FROM " + entityTable.getName() + wherePrimaryKey(entityTable, "");
    }

    public String batchInsert(MappedStatement ms) {
        return batchInsert(ms, BatchInsertScriptProvider.class, false);
    }

    public String batchInsertAssignKey(MappedStatement ms) {
        return batchInsert(ms, BatchInsertScriptProvider.class, true);
    }

    public String batchInsertOptional(MappedStatement ms) {
        return batchInsert(ms, BatchInsertOptionalScriptProvider.class, false);
    }

    public String batchInsertOptionalAssignKey(MappedStatement ms) {
        return batchInsert(ms, BatchInsertOptionalScriptProvider.class, true);
    }

    public String batchInsertSelective(MappedStatement ms) {
        return batchInsert(ms, BatchInsertSelectiveScriptProvider.class, false);
    }

    public String batchInsertSelectiveAssignKey(MappedStatement ms) {
        return batchInsert(ms, BatchInsertSelectiveScriptProvider.class, true);
    }

    /**
     * Passes this template to the provider so it can use the shared helpers.
     */
    private String batchInsert(MappedStatement ms, Class<? extends ScriptProvider> kind, boolean assignKey) {
        Class<?> entityClass = getEntityClass(ms);
        return mapperHelper.getScriptProvider(kind, mapperClass, entityClass, assignKey).sqlScript(entityClass, ms, this);
    }

    private String select(EntityTable entityTable) {
        // Each column is aliased to its property, for example last_update_date AS lastUpdateDate,
        // so rows map onto the entity by name.
        return (isPublishEnable(entityTable) ? SqlHelper.getPublishOpenBind() : "") + "SELECT <trim suffixOverrides=\",\">"
                + columns(entityTable, column -> true, column -> column.getColumn() + " AS " + column.getProperty() + ",")
                + "</trim> FROM " + entityTable.getName();
    }

    /**
     * 审计列：更新人与更新时间取 audit，版本号加一，创建人与创建时间不改；VersionAudit 以版本号作乐观锁
     */
    private String update(MappedStatement ms, boolean optional) {
        Class<?> entityClass = getEntityClass(ms);
        EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
        String prefix = optional ? "record." : "";
        String sql = insertBinds(entityClass) + (optional ? SqlHelper.getOptionalBind() : "") + "UPDATE " + entityTable.getName()
                + " <set>" + columns(entityTable, column -> !column.isId(), column -> {
                    if (AutoFillHelper.isAutoFill(column)) {
                        // Auto-fill columns that are marked as ignored for UPDATE produce no SET
                        // entry.
                        if (AutoFillHelper.isIgnore(column, SqlCommandType.UPDATE)) {
                            return "";
                        }
                        // Example: object_version_number = object_version_number + 1, and
                        // last_updated_by = #{audit.lastUpdatedBy}.
                        return column.getColumn() + " = " + (SqlHelper.VERSION_AUDIT_FIELDS.contains(column.getProperty())
                                ? column.getColumn() + " + 1," : "#{audit." + column.getProperty() + "},");
                    }
                    String set = column.getColumn() + " = #{" + prefix + column.getProperty() + "},";
                    // In the optional form, a plain column is set only when its property is
                    // listed. Optional {"name"} sets name plus the auto-fill columns.
                    return optional ? SqlHelper.getIfContains("optional", column, set) : set;
                }) + "</set>" + wherePrimaryKey(entityTable, prefix);
        if (entityClass.isAnnotationPresent(VersionAudit.class)) {
            // Optimistic lock: the row matches only when the caller's version equals the stored
            // one, so a stale version updates zero rows. The column name is the underscored form
            // of objectVersionNumber.
            sql += " AND object_version_number = #{" + prefix + "objectVersionNumber}";
        }
        return sql;
    }

    /**
     * 每列一段脚本，发布启用时已发布表没有的列包在 !publishOpen 中
     */
    private String columns(EntityTable entityTable, Predicate<EntityColumn> filter, Function<EntityColumn, String> content) {
        // Computed once per call. Each wrapped column is then written at run time only when
        // publishOpen is false.
        boolean publishEnable = isPublishEnable(entityTable);
        return entityTable.getEntityClassColumns().stream().filter(filter).map(column -> {
            if (publishEnable && (column.isPublishStatus() || column.isPublishIgnore())) {
                // Example: a publish status column status becomes <if test="!publishOpen">status
                // AS status,</if> in a select.
                return SqlHelper.getIfNotPublishOpen() + content.apply(column) + SqlHelper.getIfNotPublishClose();
            }
            return content.apply(column);
        }).collect(Collectors.joining());
    }

    private String ifNotNull(EntityColumn column, String content) {
        // The test reads the property without a prefix, from the parameter itself.
        return "<if test=\"" + column.getProperty() + " != null\">" + content + "</if>";
    }

    private String wherePrimaryKey(EntityTable entityTable, String prefix) {
        // Expects at least one @Id column; with none, nothing follows WHERE.
        return " WHERE " + entityTable.getEntityClassPkColumns().stream()
                .map(column -> column.getColumn() + " = #{" + prefix + column.getProperty() + "}")
                .collect(Collectors.joining(" AND "));
    }
}
