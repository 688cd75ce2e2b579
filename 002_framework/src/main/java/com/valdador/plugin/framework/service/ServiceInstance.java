/*
 * Object that reports whether its service is present and hands out the instance.
 */
package com.valdador.plugin.framework.service;

public interface ServiceInstance<T> {

    boolean isServiceAvailable();

    T getServiceInstance();

}
