/*
 * Repository for Article; getEntityClass resolves the Article type argument.
 */
package io.pelnetro.example;

import org.springframework.stereotype.Repository;
import org.torraro.mybatis.base.impl.BaseRepositoryImpl;

@Repository
public class ArticleRepository extends BaseRepositoryImpl<Article> {
}
