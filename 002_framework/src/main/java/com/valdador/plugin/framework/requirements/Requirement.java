package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Version;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.NonNull;

public class Requirement {

    @NonNull
    private final String pluginKey;
    private final boolean optional;
    private final List<Version> requiredVersions;
    private final VersionRequirement versionRequirement;

    public Requirement(@NonNull String pluginKey, List<Version> requiredVersions, boolean optional) {
        this.pluginKey = pluginKey;
        this.requiredVersions = requiredVersions;
        this.optional = optional;
        this.versionRequirement = createVersionRequirement(requiredVersions);
    }

    private VersionRequirement createVersionRequirement(List<Version> versions) {
        return versions.size() == 1
                ? new SingleVersionRequirement(versions.get(0))
                : new MultiVersionRequirement(versions);
    }

    public boolean isMandatory() {
        return !optional;
    }

    public boolean isSatisfied(Version available) {
        Version requiredVersion = versionRequirement.matchRequiredVersion(available);
        return comparable(available).compareTo(comparable(requiredVersion)) >= 0;
    }

    private Version comparable(Version version) {
        return version.isSnapshot() ? version.withPatch(Integer.MAX_VALUE)
                : version.isReleaseCandidate() ? version.prev()
                : version;
    }

    public static Requirement optional(String pluginKey, Version requiredVersion) {
        return new Requirement(pluginKey, List.of(requiredVersion), true);
    }

    public static Requirement optional(String pluginKey, List<Version> requiredVersions) {
        return new Requirement(pluginKey, requiredVersions, true);
    }

    public static Requirement mandatory(String pluginKey, Version requiredVersion) {
        return new Requirement(pluginKey, List.of(requiredVersion),false);
    }

    public static Requirement mandatory(String pluginKey, List<Version> requiredVersions) {
        return new Requirement(pluginKey, requiredVersions,false);
    }

    @Override
    public String toString() {
        String versions = requiredVersions.stream().map(Version::toString).collect(Collectors.joining(", "));
        return String.format("%s@%s [optional=%s]", pluginKey, versions, optional);
    }

    // Getters
    @lombok.NonNull
    @Generated
    public String getPluginKey() {
        return this.pluginKey;
    }

    @Generated
    public boolean isOptional() {
        return this.optional;
    }

    @Generated
    public List<Version> getRequiredVersions() {
        return this.requiredVersions;
    }

    // Equals and HashCode
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Requirement)) {
            return false;
        } else {
            Requirement other = (Requirement)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isOptional() != other.isOptional()) {
                return false;
            } else {
                pluginKeyCheck: {
                    Object this$pluginKey = this.getPluginKey();
                    Object other$pluginKey = other.getPluginKey();
                    if (this$pluginKey == null) {
                        if (other$pluginKey == null) {
                            break pluginKeyCheck;
                        }
                    } else if (this$pluginKey.equals(other$pluginKey)) {
                        break pluginKeyCheck;
                    }

                    return false;
                }

                Object this$requiredVersions = this.getRequiredVersions();
                Object other$requiredVersions = other.getRequiredVersions();
                if (this$requiredVersions == null) {
                    if (other$requiredVersions != null) {
                        return false;
                    }
                } else if (!this$requiredVersions.equals(other$requiredVersions)) {
                    return false;
                }

                Object this$versionRequirement = this.versionRequirement;
                Object other$versionRequirement = other.versionRequirement;
                if (this$versionRequirement == null) {
                    if (other$versionRequirement != null) {
                        return false;
                    }
                } else if (!this$versionRequirement.equals(other$versionRequirement)) {
                    return false;
                }

                return true;
            }
        }
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof Requirement;
    }

    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isOptional() ? 79 : 97);
        Object $pluginKey = this.getPluginKey();
        result = result * PRIME + ($pluginKey == null ? 43 : $pluginKey.hashCode());
        Object $requiredVersions = this.getRequiredVersions();
        result = result * PRIME + ($requiredVersions == null ? 43 : $requiredVersions.hashCode());
        Object $versionRequirement = this.versionRequirement;
        result = result * PRIME + ($versionRequirement == null ? 43 : $versionRequirement.hashCode());
        return result;
    }
}
