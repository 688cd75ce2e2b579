/*
 * Version requirement that ignores the available version and always answers with the single fixed
 * version it was created with.
 */
package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Version;

import lombok.Value;

@Value
public class SingleVersionRequirement implements VersionRequirement {

    Version requiredVersion;

    @Override
    public Version matchRequiredVersion(Version available) {
        return requiredVersion;
    }

}
