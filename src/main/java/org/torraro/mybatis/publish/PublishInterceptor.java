/*
 * MyBatis plugin with two interception points that act only while PublishHelper.isOpen() is true.
 * On Executor.query it rebuilds the cache key with an extra marker and calls the cache-key
 * overload, so results read in publish mode are cached apart from draft results of the same
 * statement and parameters. On StatementHandler.prepare it parses the final SQL with JSqlParser,
 * renames each table that PublishHelper maps to a published name, and writes the rewritten SQL
 * back into the BoundSql before the statement is prepared.
 */
package org.torraro.mybatis.publish;

import java.sql.Connection;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 发布启用时，把语句中的草稿表名换成已发布表名，并让查询缓存区分草稿与已发布
 */
@Intercepts({
        @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}),
        @Signature(type = Executor.class, method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class PublishInterceptor implements Interceptor {
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // With publishing closed, both interception points pass through untouched.
        if (!PublishHelper.isOpen()) {
            return invocation.proceed();
        }
        Object[] args = invocation.getArgs();
        if (invocation.getTarget() instanceof Executor) {
            Executor executor = (Executor) invocation.getTarget();
            MappedStatement ms = (MappedStatement) args[0];
            // The BoundSql is built once and handed to both the cache key and the query, so the
            // executor does not build it again.
            BoundSql boundSql = ms.getBoundSql(args[1]);
            CacheKey cacheKey = executor.createCacheKey(ms, args[1], (RowBounds) args[2], boundSql);
            // The same select with the same parameter now yields two cache entries, one outside
            // publish mode and one inside it.
            cacheKey.update(PublishInterceptor.class.getName());
            // The six-argument overload is not among the intercepted signatures, so this call does
            // not loop back into the plugin.
            return executor.query(ms, args[1], (RowBounds) args[2], (ResultHandler<?>) args[3], cacheKey, boundSql);
        }
        BoundSql boundSql = ((StatementHandler) invocation.getTarget()).getBoundSql();
        // SQL that JSqlParser cannot parse throws here and fails the statement while publishing is
        // open.
        Statement statement = CCJSqlParserUtil.parse(boundSql.getSql());
        // The finder visits every table in the statement, including joins and subqueries; a table
        // with no published name keeps its own name.
        new TablesNamesFinder() {
            @Override
            public void visit(Table table) {
                String publishTableName = PublishHelper.getPublishTableName(table.getName());
                if (publishTableName != null) {
                    table.setName(publishTableName);
                }
            }
        }.getTables(statement);
        // BoundSql offers no setter for sql, so the field is set reflectively; the SQL is
        // re-printed from the parsed tree.
        SystemMetaObject.forObject(boundSql).setValue("sql", statement.toString());
        return invocation.proceed();
    }
}
