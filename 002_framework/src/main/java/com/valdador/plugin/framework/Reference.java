package com.valdador.plugin.framework;

import lombok.NonNull;
import lombok.Value;

/**
 * Identifies a plugin or a host component by its id (a plugin key) and its version.
 * <br/>
 * Immutable object.
 */
@Value
public class Reference {

    @NonNull
    String id;
    @NonNull
    Version version;

}
