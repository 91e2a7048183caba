/*
 * Builds a query condition for an entity. The Builder collects Sqls groups, and build copies each
 * criterion into the Condition after setting its column from the entity column whose property
 * matches, so criteria reach the mapper with column names resolved. A property the entity lacks
 * makes build throw IllegalArgumentException.
 */
package org.torraro.mybatis.domian;

import io.pelnetro.mybatis.domain.EntityColumn;
import io.pelnetro.mybatis.helper.EntityHelper;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import org.torraro.mybatis.util.Sqls;

/**
 * 实体查询条件，字段名按实体信息换成列名
 */
@Getter
public class Condition {
    private final Class<?> entityClass;
    /**
     * Criteria from every group are flattened into one list in the order they were added.
     */
    private final List<Sqls.Criterion> criteria = new ArrayList<>();

    private Condition(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public static Builder builder(Class<?> entityClass) {
        return new Builder(entityClass);
    }

    public static class Builder {
        private final Class<?> entityClass;
        private final List<Sqls> wheres = new ArrayList<>();

        private Builder(Class<?> entityClass) {
            this.entityClass = entityClass;
        }

        /**
         * 条件在 build 时读取，之后加入 Sqls 的条件也生效
         */
        public Builder andWhere(Sqls sqls) {
            wheres.add(sqls);
            return this;
        }

        public Condition build() {
            Condition condition = new Condition(entityClass);
            for (Sqls sqls : wheres) {
                for (Sqls.Criterion criterion : sqls.getCriteria()) {
                    // This sets the column on the Criterion objects owned by the Sqls, so a Sqls
                    // reused for a different entity is overwritten by the later build. The
                    // entity's column list is searched once per criterion.
                    criterion.setColumn(EntityHelper.getColumns(entityClass).stream()
                            .filter(column -> column.getProperty().equals(criterion.getProperty())).findFirst()
                            .map(EntityColumn::getColumn)
                            .orElseThrow(() -> new IllegalArgumentException("Unknown property " + criterion.getProperty() + " of " + entityClass)));
                    // Group boundaries are not kept; every criterion from every group lands in the
                    // same flat list.
                    condition.criteria.add(criterion);
                }
            }
            return condition;
        }
    }
}
