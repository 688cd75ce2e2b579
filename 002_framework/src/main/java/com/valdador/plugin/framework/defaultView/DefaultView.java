/*
 * Immutable view entry; the four-argument constructor defaults level to zero.
 */
package com.valdador.plugin.framework.defaultView;

public record DefaultView(String id, String name, String url, int order, int level) {

    public DefaultView(String id, String name, String url, int order) {
        this(id, name, url, order, 0);
    }
}
