/*
 * Answers whether a requirement can be met, from a fixed set of plugin capabilities and a set of
 * host capabilities, each matched to a requirement by the id its Reference delegates. The
 * requirement's plugin key is looked up among plugin capabilities first, then among host
 * capabilities, and Missing is returned when neither has it. Plugin matches also consider the
 * plugin's state, while host matches only check the version.
 */
package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.experimental.Delegate;

@Value
@Builder
public class Capabilities implements RequirementResolver {

    @Singular
    Set<PluginCapability> pluginCapabilities;
    @Singular
    Set<HostCapability> hostCapabilities;

    @Override
    public Resolution resolve(Requirement requirement) {
        // A plugin capability with the key wins even when a host capability would match too,
        // because the host lookup runs only when the plugin lookup finds nothing.
        return plugin(requirement)
                .orElseGet(() -> stateless(requirement)
                        .orElseGet(Resolution.Missing::missing));
    }

    private Optional<Resolution> plugin(Requirement requirement) {
        return pluginCapabilities.stream()
                .filter(capability -> capability.getId().equals(requirement.getPluginKey()))
                .map(capability -> {
                    Version version = capability.getVersion();
                    // The version is checked before the state, so an inactive plugin with too old
                    // a version reports VersionMismatch rather than NotActive.
                    if (!requirement.isSatisfied(version))
                        return Resolution.VersionMismatch.versionMismatch(version);
                    return capability.getState() == Plugin.PluginState.ACTIVE
                            ? Resolution.Running.running()
                            : Resolution.NotActive.notActive();
                })
                .findFirst();
    }

    private Optional<Resolution> stateless(Requirement requirement) {
        return hostCapabilities.stream()
                .filter(capability -> capability.getId().equals(requirement.getPluginKey()))
                .map(capability -> (requirement.isSatisfied(capability.getVersion()))
                        ? Resolution.Running.running()
                        : Resolution.VersionMismatch.versionMismatch(capability.getVersion()))
                .findFirst();
    }

    @Value
    public static class PluginCapability {

        @Delegate
        Reference reference;
        Plugin.PluginState state;

        /**
         * Captures the plugin's reference and state as they are at the moment this is called.
         */
        public static PluginCapability of(Plugin plugin) {
            return new PluginCapability(plugin.getReference(), plugin.getState());
        }
    }

    @Value
    public static class HostCapability {

        @Delegate
        Reference reference;
    }
}
