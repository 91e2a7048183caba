/*
 * Holds the shared Config and a registry of ScriptProvider classes, and rewrites MyBatis
 * statements after they are loaded. processConfiguration finds each statement whose provider is a
 * MapperTemplate subclass. It builds that template for the statement's mapper interface and calls
 * the template method named after the mapper method. The returned XML is compiled into a SqlSource
 * that replaces the placeholder. Batch templates call getScriptProvider during that step. That
 * call creates the registered provider classes and picks one for the current DbType, so Config and
 * the registrations must be final before processConfiguration runs.
 */
package io.pelnetro.mybatis.helper;

import io.pelnetro.mybatis.script.ScriptProvider;
import io.pelnetro.mybatis.script.ScriptRegistrationConfiguration;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertAssignKeyScriptProvider;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertOptionalAssignKeyScriptProvider;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertOptionalScriptProvider;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertScriptProvider;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertSelectiveAssignKeyScriptProvider;
import io.pelnetro.mybatis.script.provider.MysqlBatchInsertSelectiveScriptProvider;
import io.pelnetro.mybatis.script.provider.OracleBatchInsertAssignKeyScriptProvider;
import io.pelnetro.mybatis.script.provider.OracleBatchInsertScriptProvider;
import io.pelnetro.mybatis.script.provider.PostgresBatchInsertAssignKeyScriptProvider;
import io.pelnetro.mybatis.script.provider.PostgresBatchInsertScriptProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.ibatis.builder.annotation.ProviderSqlSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.Configuration;
import org.springframework.beans.BeanUtils;

/**
 * 持有配置与 ScriptProvider，并把 Mapper 的占位语句换成模板生成的脚本
 */
public class MapperHelper {
    private Config config = new Config();

    /**
     * Built-in providers. Selection is by getOrder, and among equal orders the earlier class in
     * this list wins, since min keeps the first of equal elements.
     */
    private final List<Class<? extends ScriptProvider>> scriptProviders = new ArrayList<>(Arrays.asList(
            MysqlBatchInsertScriptProvider.class, MysqlBatchInsertAssignKeyScriptProvider.class,
            MysqlBatchInsertOptionalScriptProvider.class, MysqlBatchInsertOptionalAssignKeyScriptProvider.class,
            MysqlBatchInsertSelectiveScriptProvider.class, MysqlBatchInsertSelectiveAssignKeyScriptProvider.class,
            PostgresBatchInsertScriptProvider.class, PostgresBatchInsertAssignKeyScriptProvider.class,
            OracleBatchInsertScriptProvider.class, OracleBatchInsertAssignKeyScriptProvider.class));

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void registerScriptProvider(Class<? extends ScriptProvider> scriptProvider) {
        // Duplicates are ignored, so each class is instantiated at most once per lookup.
        if (!scriptProviders.contains(scriptProvider)) {
            scriptProviders.add(scriptProvider);
        }
    }

    public void unregisterScriptProvider(Class<? extends ScriptProvider> scriptProvider) {
        scriptProviders.remove(scriptProvider);
    }

    public void registerScriptProviders(ScriptRegistrationConfiguration configuration) {
        // register is called before unregister on the same helper.
        configuration.register(this);
        configuration.unregister(this);
    }

    /**
     * 按类型、数据库类型、实体类与是否传入主键选出排序号最小的 ScriptProvider
     */
    public ScriptProvider getScriptProvider(Class<? extends ScriptProvider> kind, Class<?> mapperClass, Class<?> entityClass,
                                            boolean assignKey) {
        // Each lookup creates a fresh instance of every registered class of the requested kind,
        // through its (mapper class, MapperHelper) constructor. It keeps those that support the
        // configured DbType and entity and whose assign-key mode equals assignKey, and the lowest
        // getOrder wins. When none match it throws, and processConfiguration turns that into an
        // error raised when the statement is used.
        return scriptProviders.stream().filter(kind::isAssignableFrom)
                .map(providerClass -> (ScriptProvider) BeanUtils.instantiateClass(BeanUtils.getResolvableConstructor(providerClass),
                        mapperClass, this))
                .filter(provider -> provider.support(config.getDbType(), entityClass) && provider.supportAssignKey() == assignKey)
                .min(Comparator.comparingInt(ScriptProvider::getOrder))
                .orElseThrow(() -> new IllegalStateException("No " + kind.getSimpleName() + " for " + config.getDbType()));
    }

    /**
     * 把 provider 为 MapperTemplate 的语句换成模板方法生成的脚本
     */
    public void processConfiguration(Configuration configuration) {
        // MyBatis stores a statement under both its full and short id, and can hold
        // non-MappedStatement placeholders for ambiguous short ids. Hence the loop over Object and
        // the instanceof check. A statement reached a second time already has a non-provider
        // sqlSource and is skipped.
        for (Object value : new ArrayList<>(configuration.getMappedStatements())) {
            if (!(value instanceof MappedStatement) || !(((MappedStatement) value).getSqlSource() instanceof ProviderSqlSource)) {
                continue;
            }
            MappedStatement ms = (MappedStatement) value;
            MetaObject metaObject = SystemMetaObject.forObject(ms);
            // ProviderSqlSource exposes no getter for its provider type, so the value is read
            // through MetaObject.
            Class<?> providerType = (Class<?>) metaObject.getValue("sqlSource.providerType");
            if (!MapperTemplate.class.isAssignableFrom(providerType)) {
                continue;
            }
            // Example: the id a.b.UserMapper.insertSelective gives the mapper name a.b.UserMapper
            // and the method name insertSelective.
            String mapperName = ms.getId().substring(0, ms.getId().lastIndexOf('.'));
            SqlSource sqlSource;
            try {
                // The template needs a public (Class, MapperHelper) constructor and a public
                // method named after the mapper method that takes the MappedStatement.
                Object template = providerType.getConstructor(Class.class, MapperHelper.class)
                        .newInstance(Resources.classForName(mapperName), this);
                String script = (String) providerType.getMethod(ms.getId().substring(mapperName.length() + 1), MappedStatement.class)
                        .invoke(template, ms);
                // Wrapping the script in <script> makes the XML language driver parse the bind,
                // if, trim and foreach tags. The SqlSource is built once here, not on each call.
                sqlSource = configuration.getDefaultScriptingLanguageInstance()
                        .createSqlSource(configuration, "<script>" + script + "</script>", null);
            } catch (InvocationTargetException e) {
                // 如该数据库类型没有 ScriptProvider，调用该语句时才报错
                Throwable cause = e.getTargetException();
                // An exception thrown inside the template constructor or method, such as a missing
                // ScriptProvider, does not stop startup. The statement stays registered and throws
                // the cause on every use.
                sqlSource = parameterObject -> {
                    throw new IllegalStateException(cause.getMessage(), cause);
                };
            } catch (ReflectiveOperationException e) {
                // This branch must stay after the InvocationTargetException branch, which is its
                // subclass. It stops startup when the constructor or method is missing or cannot
                // be reached.
                throw new IllegalStateException("Unable to build the script of " + ms.getId(), e);
            }
            // Replaces the statement's private sqlSource in place, so its id, parameter settings
            // and result settings are kept.
            metaObject.setValue("sqlSource", sqlSource);
        }
    }
}
