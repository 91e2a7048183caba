/*
 * Spring post-processor that, after each BaseRepositoryImpl bean is initialised, registers those
 * whose entity carries `@Publish` with PublishHelper, once by entity class and once by table name.
 * Every other bean is returned unchanged.
 */
package org.torraro.mybatis.publish;

import io.pelnetro.mybatis.domain.EntityTable;
import io.pelnetro.mybatis.helper.EntityHelper;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.torraro.mybatis.base.impl.BaseRepositoryImpl;
import org.torraro.mybatis.publish.annotation.Publish;

/**
 * 为实体带 @Publish 的仓库登记到 PublishHelper
 */
public class PublishBeanPostProcessor implements BeanPostProcessor {
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof BaseRepositoryImpl) {
            Class<?> entityClass = ((BaseRepositoryImpl<?>) bean).getEntityClass();
            if (entityClass.isAnnotationPresent(Publish.class)) {
                EntityTable entityTable = EntityHelper.getEntityTable(entityClass);
                PublishHelper.setEntityRepository(entityClass, (BaseRepositoryImpl<?>) bean);
                // The entry is keyed by the table name that EntityTable reports for the entity.
                PublishHelper.setPublishEntityTable(entityTable.getName(), entityTable);
            }
        }
        return bean;
    }
}
