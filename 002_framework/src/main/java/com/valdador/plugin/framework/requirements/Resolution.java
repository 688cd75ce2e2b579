/*
 * Models the outcome of resolving a requirement as a closed family: the private constructor means
 * only the nested subclasses can extend Resolution. Callers either check isResolved() or
 * getType(), or pass a Visitor to accept() to handle each outcome in its own method. The four
 * outcomes without data are singletons, and only VersionMismatch carries a value (the available
 * version) and is built anew each time. Equality comes from Lombok and compares the type, plus the
 * available version for a mismatch.
 */
package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Version;

import lombok.EqualsAndHashCode;

/**
 * Result of resolving one requirement (or a license). Only {@link Running} counts as resolved.
 */
@EqualsAndHashCode
public abstract class Resolution {

    /**
     * There is one constant per nested subclass, and toString() prints its name.
     */
    public enum Type {
        RUNNING, MISSING, VERSION_MISMATCH, NOT_ACTIVE, LICENSE_UNSATISFIED
    }

    /**
     * Each method matches one subclass; only the version mismatch hands over data.
     */
    public interface Visitor<T> {

        T visitRunning();

        T visitMissing();

        T visitVersionMismatch(Version available);

        T visitNotActive();

        T visitLicenseUnsatisfied();
    }

    private final Type type;

    /**
     * Because the constructor is private, no class outside Resolution can create a new kind of
     * outcome.
     */
    private Resolution(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public boolean isResolved() {
        // Every other type, including LICENSE_UNSATISFIED, counts as unresolved.
        return type == Type.RUNNING;
    }

    public abstract <T> T accept(Visitor<T> visitor);

    @Override
    public String toString() {
        // A Missing resolution, for example, prints "MISSING".
        return type.name();
    }

    /**
     * The required plugin is present in a matching version and active.
     */
    public static final class Running extends Resolution {

        /**
         * A single shared instance suffices because this outcome has no state besides its type.
         */
        private static final Running INSTANCE = new Running();

        private Running() {
            super(Type.RUNNING);
        }

        public static Resolution running() {
            return INSTANCE;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitRunning();
        }
    }

    /**
     * Neither a plugin nor the host provides the requirement.
     */
    public static final class Missing extends Resolution {

        private static final Missing INSTANCE = new Missing();

        private Missing() {
            super(Type.MISSING);
        }

        public static Resolution missing() {
            return INSTANCE;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitMissing();
        }
    }

    /**
     * The requirement is provided, but in a version that does not satisfy it.
     */
    @EqualsAndHashCode(callSuper = true)
    public static final class VersionMismatch extends Resolution {

        /**
         * callSuper = true puts this field into equality, so two mismatches are equal only when
         * their available versions are equal.
         */
        private final Version available;

        private VersionMismatch(Version available) {
            super(Type.VERSION_MISMATCH);
            this.available = available;
        }

        public static Resolution versionMismatch(Version available) {
            // A new object is created on every call, since each one carries its own version.
            return new VersionMismatch(available);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitVersionMismatch(available);
        }

        @Override
        public String toString() {
            // For example, a mismatch with version 1.1 available prints "VERSION_MISMATCH
            // (available 1.1)".
            return super.toString() + " (available " + available + ")";
        }
    }

    /**
     * The required plugin is present in a matching version, but not active.
     */
    public static final class NotActive extends Resolution {

        private static final NotActive INSTANCE = new NotActive();

        private NotActive() {
            super(Type.NOT_ACTIVE);
        }

        public static Resolution notActive() {
            return INSTANCE;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitNotActive();
        }
    }

    /**
     * The license does not allow the plugin to run.
     */
    public static final class LicenseUnsatisfied extends Resolution {

        private static final LicenseUnsatisfied INSTANCE = new LicenseUnsatisfied();

        private LicenseUnsatisfied() {
            super(Type.LICENSE_UNSATISFIED);
        }

        public static Resolution licenseUnsatisfied() {
            return INSTANCE;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitLicenseUnsatisfied();
        }
    }
}
