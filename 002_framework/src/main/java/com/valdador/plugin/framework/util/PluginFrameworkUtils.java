/*
 * Static helpers that treat a file as a plugin archive when the descriptor entry can be found
 * inside it.
 */
package com.valdador.plugin.framework.util;

import com.valdador.plugin.framework.FrameworkConstants;
import java.io.File;
import java.net.MalformedURLException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.Assert;

public abstract class PluginFrameworkUtils {

    public static boolean isPluginFile(File file) {
        Assert.notNull(file, "Plugin file is required");
        Resource descriptor = getDescriptorResource(file);
        // For a jar URL, exists() opens the archive, so a file that cannot be read as an archive
        // or lacks the descriptor entry yields false.
        return descriptor.exists();
    }

    public static Resource getDescriptorResource(File file) {
        // Addresses the descriptor entry inside the archive, e.g. /opt/a.jar becomes
        // jar:file:/opt/a.jar!/valdador-plugin.xml.
        String path = "jar:" + file.toURI() + "!/" + FrameworkConstants.DESCRIPTOR_FILENAME;
        try {
            return new UrlResource(path);
        } catch (MalformedURLException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

}
