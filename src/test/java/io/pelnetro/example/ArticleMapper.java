/*
 * Mapper for Article, with statements from BaseMapper.
 */
package io.pelnetro.example;

import io.pelnetro.mybatis.common.BaseMapper;

public interface ArticleMapper extends BaseMapper<Article> {
}
