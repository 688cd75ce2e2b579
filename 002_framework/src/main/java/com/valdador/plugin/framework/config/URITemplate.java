/*
 * Holds a non-null URI template; build replaces each {plugin.key} and {plugin.version} with the
 * reference's id and version, then parses the result.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.Reference;

import java.net.URI;

import lombok.NonNull;
import lombok.Value;

@Value
public class URITemplate {

    @NonNull
    String template;

    public URI build(Reference pluginRef) {
        return URI.create(template.replaceAll("\\{plugin\\.key}", pluginRef.getId())
                .replaceAll("\\{plugin\\.version}", pluginRef.getVersion().toString()));
    }

}
