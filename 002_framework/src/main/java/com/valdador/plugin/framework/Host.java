package com.valdador.plugin.framework;

import com.valdador.plugin.framework.cluster.NodeId;
import com.valdador.plugin.framework.requirements.Capabilities;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Data and context for {@link Plugin} runtime.
 *
 */
public interface Host {

    /**
     * Return {@link Set} of {@link Reference} which are delivered/fulfilled for {@link Plugin}.
     * It is used for {@link Reference} based requirements specifications and {@link Plugin} dependencies, it contains all {@link Reference}s known to host.
     *
     * @return {@link Reference}s of delivered {@link Plugin}s
     */
    Set<Reference> fulfilledRequirements();

    /**
     * Returns {@link Set} of {@link Capabilities.HostCapability} declared for host, one for each of
     * {@link #fulfilledRequirements()}.
     *
     * @return {@link Set} of {@link Capabilities.HostCapability} defined for host
     */
    default Set<Capabilities.HostCapability> capabilities() {
        // Rebuilt on every call from fulfilledRequirements(), one HostCapability per reference, so
        // overriding that method alone changes the result. An empty set yields no capabilities.
        return fulfilledRequirements().stream()
                .map(Capabilities.HostCapability::new)
                .collect(Collectors.toSet());
    }

    /**
     * Returns path to directory with bundled or pre-installed plugins.
     *
     * @return path to bundled plugin directory
     */
    default Optional<Path> bundledPluginsDirectory() {
        // Empty unless a host overrides it, so callers must handle the absent case.
        return Optional.empty();
    }

    /**
     * Check if {@code feature} is available on the host.
     *
     * @param feature feature name
     * @return flag if provided {@code feature} is available on the host
     */
    boolean hasFeature(String feature);

    /**
     * Returns node identifier of {@link Host} in cluster environment.
     *
     * @return node identifier
     */
    default Optional<NodeId> nodeId() {
        // Empty unless a host overrides it.
        return Optional.empty();
    }
}
