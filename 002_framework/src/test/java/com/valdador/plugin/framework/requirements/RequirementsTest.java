/*
 * Tests the version and requirement model. It covers Version parsing, ordering and stepping,
 * whether a Requirement is satisfied by a version, and how Capabilities resolve a requirement to
 * Running, Missing, VersionMismatch or NotActive. It also checks how PluginRequirements and
 * Validation summarise required and provided entries together with the license state. Shared
 * fixtures are a host that delivers platform 4.2 and capabilities that add a stopped archive 3.0.1
 * and an active reports 1.4. Every resolution test reads these fixtures.
 */
package com.valdador.plugin.framework.requirements;

import static com.valdador.plugin.framework.Version.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.framework.Host;
import com.valdador.plugin.framework.Plugin.PluginState;
import com.valdador.plugin.framework.PluginControl.Validation;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.license.LicenseState;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class RequirementsTest {

    private static final Requirement PLATFORM = Requirement.mandatory("platform", parse("4.1"));
    /**
     * An optional requirement given as two versions; the satisfaction tests show it is not a plain
     * minimum of 2.1.
     */
    private static final Requirement ARCHIVE = Requirement.optional("archive", List.of(parse("2.1"), parse("3.0")));

    /** The host delivers "platform" 4.2; "archive" is a stopped plugin, "reports" an active one. */
    private static final Host HOST = new Host() {
        @Override
        public Set<Reference> fulfilledRequirements() {
            return Set.of(new Reference("platform", parse("4.2")));
        }

        @Override
        public boolean hasFeature(String feature) {
            // The host offers no features, so only fulfilledRequirements feeds its capabilities.
            return false;
        }
    };
    /**
     * HOST.capabilities() is not overridden in the anonymous Host, so the host part comes from the
     * inherited method built on fulfilledRequirements.
     */
    private static final Capabilities CAPABILITIES = Capabilities.builder()
            .hostCapabilities(HOST.capabilities())
            .pluginCapability(new Capabilities.PluginCapability(new Reference("archive", parse("3.0.1")), PluginState.STOPPED))
            .pluginCapability(new Capabilities.PluginCapability(new Reference("reports", parse("1.4")), PluginState.ACTIVE))
            .build();

    @Test
    void versionsParseCompareAndStep() {
        // The qualifier "RC1" is split into the text "RC" and the number 1, as the builder
        // comparison shows.
        Version rc = parse("1.2-RC1");

        assertEquals(Version.builder().major(1).minor(2).qualifier("RC").qualifierVersion(1).build(), rc);
        assertEquals("1.2.0.RC1", rc.toString());
        // For a version written without a patch, next steps the minor (1.2 to 1.3) and keeps the
        // qualifier; 1.2.3 instead steps the patch to 1.2.4.
        assertEquals(parse("1.3-RC1"), rc.next());
        assertEquals(parse("1.1-RC1"), rc.prev());
        // nextMajor keeps the minor: 1.2-RC1 becomes 2.2-RC1, not 2.0.
        assertEquals(parse("2.2-RC1"), rc.nextMajor());
        assertEquals(parse("1.2.4"), parse("1.2.3").next());
        // Passing null to withQualifier and withQualifierVersion clears the qualifier, turning
        // 1.2-RC1 into the plain release 1.2.3.
        assertEquals(parse("1.2.3"), rc.withPatch(3).withQualifier(null).withQualifierVersion(null));
        // Ordering is numeric, so 1.10 comes after 1.2 and RC10 after RC2. A qualified version
        // sorts before the plain release with the same numbers.
        assertEquals(List.of(parse("1"), parse("1.2-RC1"), parse("1.2-RC2"), parse("1.2-RC10"), parse("1.2"), parse("1.10")),
                Stream.of("1.10", "1.2", "1.2-RC10", "1.2-RC2", "1", "1.2-RC1").map(Version::parse).sorted().toList());
        // Missing minor and patch count as zero, so "1" and "1.0.0" compare equal.
        assertEquals(0, parse("1").compareTo(parse("1.0.0")));
        assertThrows(IllegalArgumentException.class, () -> parse("v1.2"));
    }

    @Test
    void requirementsAcceptVersionsAtOrAboveRequired() {
        Requirements requirements = Requirements.of(PLATFORM, ARCHIVE);

        assertEquals(Set.of(PLATFORM), requirements.mandatory());
        assertEquals(Set.of(ARCHIVE), requirements.optional());
        assertTrue(PLATFORM.isSatisfied(parse("4.1")));
        // A single version acts as a minimum with no upper bound, so 5.0 satisfies a 4.1
        // requirement.
        assertTrue(PLATFORM.isSatisfied(parse("5.0")));
        // A SNAPSHOT of 4.1 is accepted, while an RC of 4.1 is not (see the next test).
        assertTrue(PLATFORM.isSatisfied(parse("4.1-SNAPSHOT")));
        assertTrue(ARCHIVE.isSatisfied(parse("2.1.7")));
        assertTrue(ARCHIVE.isSatisfied(parse("3.2")));
    }

    @Test
    void versionOutsideRequirementIsNotSatisfied() {
        assertFalse(PLATFORM.isSatisfied(parse("4.0.9")));
        assertFalse(PLATFORM.isSatisfied(parse("4.1-RC1")));
        assertFalse(ARCHIVE.isSatisfied(parse("2.0")));
        // 2.5 lies above 2.1 yet fails, while 3.2 passes; the listed versions therefore do not
        // form one open range from 2.1.
        assertFalse(ARCHIVE.isSatisfied(parse("2.5")));
        // Listing both 2.1 and 2.1.5 is refused while the requirement is built, with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Requirement.mandatory("archive", List.of(parse("2.1"), parse("2.1.5"))));
    }

    @Test
    void requirementsResolvedAgainstHostAndPlugins() {
        // The host's platform 4.2 meets the 4.0 minimum, so the result equals the Running value.
        assertEquals(Resolution.Running.running(), CAPABILITIES.resolve(Requirement.mandatory("platform", parse("4.0"))));
        // A plugin capability resolves too: reports is ACTIVE at 1.4, which meets 1.3.
        assertTrue(CAPABILITIES.resolve(Requirement.mandatory("reports", parse("1.3"))).isResolved());
    }

    @Test
    void requirementsResolvedAsMissingMismatchedOrNotActive() {
        Resolution missing = CAPABILITIES.resolve(Requirement.mandatory("mail", parse("1.0")));
        // mail appears in neither the host nor the plugin capabilities.
        assertEquals(Resolution.Type.MISSING, missing.getType());
        assertFalse(missing.isResolved());
        // The mismatch carries the version that is available (1.4), not the one required.
        assertEquals(Resolution.VersionMismatch.versionMismatch(parse("1.4")),
                CAPABILITIES.resolve(Requirement.mandatory("reports", parse("1.5"))));
        // A host-delivered requirement can also mismatch; here it reports the host's 4.2 against a
        // 5.0 minimum.
        assertEquals(Resolution.VersionMismatch.versionMismatch(parse("4.2")),
                CAPABILITIES.resolve(Requirement.mandatory("platform", parse("5.0"))));
        // archive 3.0.1 would meet the 3.0 entry, but the plugin is STOPPED, so the result is
        // NotActive rather than Running.
        Resolution stopped = CAPABILITIES.resolve(ARCHIVE);
        assertEquals(Resolution.NotActive.notActive(), stopped);
        assertFalse(stopped.isResolved());
    }

    @Test
    void validationSummarisesLicenseRequiredAndProvided() {
        Required reports = new Required(Requirement.mandatory("reports", parse("1.5")), Resolution.VersionMismatch.versionMismatch(parse("1.4")));
        Set<Required> required = Set.of(reports,
                new Required(PLATFORM, Resolution.Running.running()),
                new Required(Requirement.optional("mail", parse("1.0")), Resolution.Missing.missing()));
        PluginRequirements plugin = new PluginRequirements() {
            public LicenseState licenseState() { return LicenseState.TRIAL_EXPIRED; }
            public Set<Required> requires() { return required; }
            public Set<Provided> provides() { return Set.of(); }
            public Optional<Required> resolveRequirement(Reference reference) { return Optional.empty(); }
        };

        // Only reports is both mandatory and unresolved. PLATFORM is resolved, and mail is missing
        // but optional, so neither is counted.
        assertEquals(Set.of(reports), plugin.mandatoryMissing());
        // accept dispatches to the visitor method for the resolution type; version 1.4 is printed
        // as "1.4.0".
        assertEquals("has 1.4.0", reports.accept(new Resolution.Visitor<String>() {
            public String visitRunning() { return "running"; }
            public String visitMissing() { return "missing"; }
            public String visitVersionMismatch(Version available) { return "has " + available; }
            public String visitNotActive() { return "not active"; }
            public String visitLicenseUnsatisfied() { return "no license"; }
        }));
        assertTrue(Validation.valid().isValid());
        Validation expired = validation(plugin.licenseState(), Set.of(), Set.of());
        // An expired trial leaves the license unresolved, and that alone makes the validation
        // invalid even with no requirements.
        assertFalse(expired.isLicenseResolved());
        assertFalse(expired.isValid());
        // Even with a free license, one unresolved mandatory requirement makes the validation
        // invalid.
        assertFalse(validation(LicenseState.FREE, plugin.mandatoryMissing(), Set.of()).isValid());
        Provided dependent = new Provided(new Reference("invoice-tools", parse("1.0")),
                new Required(Requirement.mandatory("reports", parse("1.4")), Resolution.NotActive.notActive()));
        // A provided entry whose paired requirement is NotActive invalidates the validation, even
        // with a full license and nothing required.
        assertFalse(validation(LicenseState.FULL, Set.of(), Set.of(dependent)).isValid());
    }

    private static Validation validation(LicenseState license, Set<Required> required, Set<Provided> provided) {
        // The license enters Validation only through the resolution its LicenseState yields.
        return Validation.builder().licenseResolution(license.resolution()).required(required).provided(provided).build();
    }
}
