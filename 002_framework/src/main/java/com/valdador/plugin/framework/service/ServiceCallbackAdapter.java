/*
 * Both notifications are empty here, so subclasses override only the one they need.
 */
package com.valdador.plugin.framework.service;

public abstract class ServiceCallbackAdapter implements ServiceCallback {

    @Override
    public void serviceAvailable() {
    }

    @Override
    public void serviceUnavailable() {
    }

}
