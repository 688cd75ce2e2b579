/*
 * Picks which of several required versions applies to an available version, allowing at most one
 * required version per major.minor line. Construction validates that rule and throws
 * IllegalStateException on a duplicate, for example when both 2.1.0 and 2.1.4 are given.
 */
package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Version;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NonNull;

@Data
public class MultiVersionRequirement implements VersionRequirement {
    List<Version> versionRequirements;

    public MultiVersionRequirement(List<Version> versionRequirements) {
        this.versionRequirements = versionRequirements;
        validateVersionRequirements(); // validate on creation
    }

    private void validateVersionRequirements() {
        Map<String, List<Version>> versionsByMinor = versionRequirements.stream()
                .collect(Collectors.groupingBy(v -> v.getMajor() + "." + v.getMinor()));

        versionsByMinor.forEach((minorVersion, versions) -> {
            if (versions.size() > 1) {
                throw new IllegalStateException("More than one version defined for " + minorVersion + ".x");
            }
        });
    }

    @Override
    public Version matchRequiredVersion(Version available) {
        // The order of the three lookups sets the preference: a required version on the same
        // major.minor line comes first, then the lowest one above the available version, then the
        // highest one below it.
        return findSameMinorVersion(available)
                .or(() -> findHigherVersion(available))
                .orElseGet(() -> findLowerVersion(available));
    }

    private Optional<Version> findSameMinorVersion(Version available) {
        List<Version> sameMinor = versionRequirements.stream()
                .filter(v -> v.getMajor() == available.getMajor()
                        && v.getMinor() == available.getMinor())
                .toList();
        // Validation allows at most one entry per major.minor line, so the first match is the only
        // one.
        return sameMinor.isEmpty() ? Optional.empty() : Optional.of(sameMinor.get(0));
    }

    private Optional<Version> findHigherVersion(Version available) {
        return versionRequirements.stream()
                .filter(version -> version.compareTo(available) > 0)
                .min(Version::compareTo);
    }

    /**
     * Reached only when no entry is on the same line and none is higher. With 1.2.0 and 1.4.3
     * required and 1.5.0 available, this returns 1.4.3. An empty list throws
     * NoSuchElementException here.
     */
    @NonNull
    private Version findLowerVersion(Version available) {
        return versionRequirements.stream()
                .filter(version -> version.compareTo(available) < 0)
                .max(Version::compareTo)
                .orElseThrow();
    }
}
