/*
 * MyBatis mapper for Tag, with every method inherited from BaseMapper.
 */
package io.pelnetro.example;

import io.pelnetro.mybatis.common.BaseMapper;

public interface TagMapper extends BaseMapper<Tag> {
}
