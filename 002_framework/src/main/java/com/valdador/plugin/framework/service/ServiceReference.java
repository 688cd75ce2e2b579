/*
 * Handle to a service and the plugin providing it, exposing availability, descriptor and type,
 * release, and callbacks for availability changes.
 */
package com.valdador.plugin.framework.service;

import com.valdador.plugin.framework.Plugin;

public interface ServiceReference<T> {

    boolean isAvailable();

    T getService() throws ServiceUnavailableException;

    Plugin getServiceProvider();

    boolean isReleased();

    void release();

    ServiceDescriptor getServiceDescriptor();

    Class<T> getServiceType();

    void registerCallback(ServiceCallback callback);

}
