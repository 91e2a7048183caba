/*
 * Empty marker subtype of ScriptProvider for optional-column batch-insert providers.
 */
package io.pelnetro.mybatis.script;

public interface BatchInsertOptionalScriptProvider extends ScriptProvider {
}
