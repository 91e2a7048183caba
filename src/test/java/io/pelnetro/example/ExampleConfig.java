/*
 * Spring configuration for the example. The dataSource bean points at MariaDB; sqlSessionFactory
 * builds MyBatis with the publish interceptor and lets MapperHelper generate the mapper
 * statements; the SqlSessionTemplate is the SqlSession injected into repositories; and the
 * post-processor registers publishable repositories. The static helpers build the same pieces from
 * any DataSource and DbType.
 */
package io.pelnetro.example;

import io.pelnetro.core.convertor.ApplicationContextHelper;
import io.pelnetro.mybatis.code.DbType;
import io.pelnetro.mybatis.common.BaseMapper;
import io.pelnetro.mybatis.helper.MapperHelper;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.torraro.mybatis.publish.PublishBeanPostProcessor;
import org.torraro.mybatis.publish.PublishInterceptor;

/**
 * The Spring context a user builds: MariaDB, MapperHelper, MyBatis with the publish interceptor,
 * the mappers, the repositories and the publish registrar.
 */
@Configuration
@ComponentScan
@MapperScan(basePackages = "io.pelnetro.example", markerInterface = BaseMapper.class)
public class ExampleConfig {
    /**
     * A connection setting: system property, else environment variable, else the default of
     * .ci/start-databases.
     */
    public static String setting(String name, String defaultValue) {
        // A system property wins over the environment variable, which wins over the default; the
        // environment is read even when the property is set.
        return System.getProperty(name, System.getenv().getOrDefault(name, defaultValue));
    }

    public static DataSource mariadb(String options) {
        // options is appended verbatim to the URL, so it must carry its own separator, e.g.
        // "?useSSL=false".
        return new DriverManagerDataSource(setting("MARIADB_URL", "jdbc:mariadb://localhost:3306/backend_test") + options,
                setting("MARIADB_USER", "test"), setting("MARIADB_PASSWORD", "test"));
    }

    /**
     * MyBatis with the publish interceptor and every mapper of this package, its statements made
     * by MapperHelper.
     */
    public static SqlSessionFactory sqlSessionFactory(DataSource dataSource, DbType dbType) throws Exception {
        MapperHelper mapperHelper = new MapperHelper();
        mapperHelper.getConfig().setDbType(dbType);
        // Publish mode is switched on in the mapper config; the table rewriting itself is done by
        // the PublishInterceptor added below.
        mapperHelper.getConfig().setPublishEnable(true);
        SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
        factoryBean.setDataSource(dataSource);
        // The plugin is set before getObject, so it is part of the Configuration that gets built.
        factoryBean.setPlugins(new PublishInterceptor());
        SqlSessionFactory factory = factoryBean.getObject();
        factory.getConfiguration().addMappers("io.pelnetro.example", BaseMapper.class);
        // processConfiguration runs after addMappers, so the mapper statements it works on are
        // already registered.
        mapperHelper.processConfiguration(factory.getConfiguration());
        return factory;
    }

    /**
     * Drops and creates the tables of the given schema script.
     */
    public static void createTables(DataSource dataSource, String schema) throws Exception {
        try (java.sql.Connection connection = dataSource.getConnection()) {
            // The whole script runs on one connection, which try-with-resources closes even if a
            // statement fails.
            ScriptUtils.executeSqlScript(connection, new ClassPathResource(schema));
        }
    }

    @Bean
    public DataSource dataSource() {
        return mariadb("");
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
        // MariaDB is served by the MYSQL type, which the MySQL insert providers accept.
        return sqlSessionFactory(dataSource, DbType.MYSQL);
    }

    @Bean
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        // This template is the SqlSession bean that BaseRepositoryImpl autowires.
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    @Bean
    public ApplicationContextHelper applicationContextHelper() {
        return new ApplicationContextHelper();
    }

    @Bean
    public static PublishBeanPostProcessor publishBeanPostProcessor() {
        // Declared static so Spring can create the post-processor without first creating
        // ExampleConfig, so it is in place before the repository beans initialise.
        return new PublishBeanPostProcessor();
    }
}
