/*
 * Hook that receives a plugin context to build on.
 */
package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.PluginContext;

public interface PluginContextBuilder {

    void buildContext(PluginContext context);

}
