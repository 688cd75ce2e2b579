/*
 * Pairs a requirement with its resolution; the type, the resolved flag and visitor dispatch all
 * forward to that resolution.
 */
package com.valdador.plugin.framework.requirements;

import lombok.Value;

@Value
public class Required {

    Requirement requirement;
    Resolution resolution;

    public Resolution.Type getType() {
        return resolution.getType();
    }

    public boolean isResolved() {
        return resolution.isResolved();
    }

    public <T> T accept(Resolution.Visitor<T> visitor) {
        return this.resolution.accept(visitor);
    }
}
