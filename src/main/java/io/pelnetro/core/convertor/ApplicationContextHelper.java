/*
 * Keeps the Spring ApplicationContext in a static field when Spring calls setApplicationContext.
 * Code outside Spring can then reach beans through getContext, which returns null before that
 * call.
 */
package io.pelnetro.core.convertor;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 Spring 上下文，供非 Spring 管理的类获取 Bean
 */
public class ApplicationContextHelper implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }
}
