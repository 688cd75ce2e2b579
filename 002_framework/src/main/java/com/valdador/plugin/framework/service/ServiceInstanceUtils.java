/*
 * Availability check for objects that implement ServiceInstance.
 */
package com.valdador.plugin.framework.service;

public abstract class ServiceInstanceUtils {
    public static boolean isAvailable(Object instance){
        if (instance instanceof ServiceInstance){
            return ((ServiceInstance) instance).isServiceAvailable();
        }
        // Any other object, null included since instanceof is false for it, is rejected.
        throw new IllegalArgumentException("Given instance is not a plugin service");
    }
}
