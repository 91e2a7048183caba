/*
 * Static builders for MyBatis XML fragments such as if tests, bind tags and placeholders, which
 * templates join into whole scripts. The bind fragments name static methods through OGNL, so at
 * run time MyBatis calls auditValues or PublishHelper.isOpen once per execution. Scripts then read
 * the bound names audit, insertFill, optional and publishOpen. The names bound here must match
 * what the script text later reads.
 */
package io.pelnetro.mybatis.helper;

import io.pelnetro.core.oauth.CustomUserDetails;
import io.pelnetro.core.oauth.DetailsHelper;
import io.pelnetro.mybatis.domain.EntityColumn;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MyBatis XML 脚本片段
 */
public class SqlHelper {
    /**
     * These names match the keys auditValues puts and AuditDomain's fields. BaseProvider uses
     * VERSION_AUDIT_FIELDS to increment the version column instead of binding it.
     */
    public static final List<String> MODIFY_AUDIT_FIELDS = Arrays.asList("creationDate", "createdBy", "lastUpdateDate", "lastUpdatedBy");
    public static final List<String> VERSION_AUDIT_FIELDS = Collections.singletonList("objectVersionNumber");

    private SqlHelper() {
    }

    /**
     * 将参数 optional (String...) 绑定为 List
     */
    public static String getOptionalBind() {
        // optional arrives as a String array; the bind turns it into a List so the test built by
        // getIfContains can call contains.
        return "<bind name=\"optional\" value=\"@java.util.Arrays@asList(optional)\"/>";
    }

    public static String getIfContains(String collection, EntityColumn column, String content) {
        // Example: collection "optional" and property "name" give the test
        // optional.contains('name').
        return "<if test=\"" + collection + ".contains('" + column.getProperty() + "')\">" + content + "</if>";
    }

    /**
     * empty 为 true 时，String 的空串也视为 null
     */
    public static String getIfIsNull(String entityName, EntityColumn column, String content, boolean empty) {
        String property = entityName + "." + column.getProperty();
        // Example: entityName "record", a String column "name" and empty true give the test
        // "record.name == null or record.name == ''". Non-String columns get only the null test.
        return "<if test=\"" + property + " == null" + (empty && isString(column) ? " or " + property + " == ''" : "") + "\">"
                + content + "</if>";
    }

    /**
     * empty 为 true 时，String 的空串也视为 null
     */
    public static String getIfNotNull(String entityName, EntityColumn column, String content, boolean empty) {
        String property = entityName + "." + column.getProperty();
        return "<if test=\"" + property + " != null" + (empty && isString(column) ? " and " + property + " != ''" : "") + "\">"
                + content + "</if>";
    }

    /**
     * 每行各自计算的 OGNL 值，如 '${expression}',
     */
    public static String buildOGNL(String expression, String separator) {
        // ${} is replaced with text before the statement is prepared, so the expression is
        // evaluated for each row and inlined between quotes rather than bound.
        return "'${" + expression + "}'" + (separator == null ? "" : separator);
    }

    public static String getPublishOpenBind() {
        return "<bind name=\"publishOpen\" value=\"@org.torraro.mybatis.publish.PublishHelper@isOpen()\"/>";
    }

    public static String getIfNotPublishOpen() {
        // Must be paired with getIfNotPublishClose, and needs publishOpen to have been bound
        // earlier in the same script.
        return "<if test=\"!publishOpen\">";
    }

    public static String getIfNotPublishClose() {
        return "</if>";
    }

    /**
     * 绑定 audit：更新时的审计值
     */
    public static String getAuditBind() {
        return "<bind name=\"audit\" value=\"@io.pelnetro.mybatis.helper.SqlHelper@auditValues()\"/>";
    }

    /**
     * 绑定 insertFill：插入时自动填充列的值
     */
    public static String getInsertFillBind() {
        return "<bind name=\"insertFill\" value=\"@io.pelnetro.mybatis.helper.SqlHelper@auditValues()\"/>";
    }

    /**
     * 审计字段的值：时间为当前时间，用户为当前登录用户ID，版本号为 1
     */
    public static Map<String, Object> auditValues() {
        // One Date is shared, so creation and update times are equal within a call. Without a
        // logged-in CustomUserDetails, both user IDs are null.
        Date now = new Date();
        CustomUserDetails userDetails = DetailsHelper.getUserDetails();
        Long userId = userDetails == null ? null : userDetails.getUserId();
        Map<String, Object> values = new HashMap<>();
        values.put("creationDate", now);
        values.put("createdBy", userId);
        values.put("lastUpdateDate", now);
        values.put("lastUpdatedBy", userId);
        // 1 is the starting version for inserts. Updates do not read it, because BaseProvider
        // writes the column plus one instead.
        values.put("objectVersionNumber", 1L);
        return values;
    }

    public static String insertIntoTable(Class<?> entityClass, String tableName) {
        return "INSERT INTO " + tableName + " ";
    }

    private static boolean isString(EntityColumn column) {
        return String.class.equals(column.getField().getType());
    }
}
