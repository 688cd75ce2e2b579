package com.valdador.plugin.framework.context;

import org.springframework.context.ApplicationContext;

/**
 * Components implementing this interface are given the root {@link ApplicationContext}.
 */
public interface RootContextAware {

    /**
     * The only callback this interface declares; it defines no other lifecycle methods.
     */
    void setRootContext(ApplicationContext rootContext);

}
