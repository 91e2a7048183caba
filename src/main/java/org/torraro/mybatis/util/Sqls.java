/*
 * Fluent collector of AND-joined conditions. Each andEqualTo or andIn call appends one Criterion
 * in call order and returns the same object; Condition.Builder later fills in each criterion's
 * column.
 */
package org.torraro.mybatis.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * AND 连接的查询条件
 */
@Getter
public class Sqls {
    private final List<Criterion> criteria = new ArrayList<>();

    public static Sqls custom() {
        return new Sqls();
    }

    public Sqls andEqualTo(String property, Object value) {
        criteria.add(new Criterion(property, value, false));
        return this;
    }

    public Sqls andIn(String property, Iterable<?> values) {
        // The iterable is stored by reference with listValue set, so later changes to it are seen
        // and the criterion is treated as IN.
        criteria.add(new Criterion(property, values, true));
        return this;
    }

    /**
     * 条件：字段（Condition 构建时填入列名）与值；listValue 为 IN
     */
    @Getter
    @Setter
    public static class Criterion {
        private final String property;
        private final Object value;
        private final boolean listValue;
        /**
         * Null until Condition.Builder.build resolves the property to a column.
         */
        private String column;

        Criterion(String property, Object value, boolean listValue) {
            this.property = property;
            this.value = value;
            this.listValue = listValue;
        }
    }
}
