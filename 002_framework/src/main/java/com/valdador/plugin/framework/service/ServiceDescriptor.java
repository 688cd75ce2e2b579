package com.valdador.plugin.framework.service;

import lombok.Value;

/**
 * Describes a required service by its type and name.
 */
@Value
public class ServiceDescriptor {

    Class<?> type;
    String name;

}
