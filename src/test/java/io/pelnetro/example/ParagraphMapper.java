/*
 * MyBatis mapper for Paragraph, taking every method from BaseMapper.
 */
package io.pelnetro.example;

import io.pelnetro.mybatis.common.BaseMapper;

public interface ParagraphMapper extends BaseMapper<Paragraph> {
}
