/*
 * Listener told when a service becomes available or stops being available.
 */
package com.valdador.plugin.framework.service;

public interface ServiceCallback {

    void serviceAvailable();

    void serviceUnavailable();

}
