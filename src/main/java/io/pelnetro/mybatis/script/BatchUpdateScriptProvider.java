/*
 * Empty marker subtype of ScriptProvider for batch-update providers.
 */
package io.pelnetro.mybatis.script;

public interface BatchUpdateScriptProvider extends ScriptProvider {
}
