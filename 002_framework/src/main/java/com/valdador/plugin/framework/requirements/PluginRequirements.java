/*
 * Describes a plugin's license state, the requirements it resolved and what it provides, with
 * default helpers that filter the mandatory requirements out of requires().
 */
package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.license.LicenseState;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface PluginRequirements {

    LicenseState licenseState();

    Set<Required> requires();

    Set<Provided> provides();

    Optional<Required> resolveRequirement(Reference reference);

    default Stream<Requirement> streamMandatory() {
        return requires().stream()
                .map(Required::getRequirement)
                .filter(Requirement::isMandatory);
    }

    /**
     * Keeps only those mandatory entries whose resolution reports unresolved, so optional
     * requirements never appear here even when missing.
     */
    default Set<Required> mandatoryMissing() {
        return requires().stream()
                .filter(required -> required.getRequirement().isMandatory())
                .filter(required -> !required.isResolved())
                .collect(Collectors.toSet());
    }
}
