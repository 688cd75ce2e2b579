package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Version;

/**
 * Picks the version to require, which may depend on the version available.
 */
public interface VersionRequirement {

    /**
     * Returns the required version based on the given available version.
     *
     * @param available the version to be the base for match procedure
     * @return version to require
     */
    Version matchRequiredVersion(Version available);

}
