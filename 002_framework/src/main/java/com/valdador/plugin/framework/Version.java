package com.valdador.plugin.framework;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Value;
import lombok.With;

/**
 * Version POJO class.
 * Represents version string like '1.2.3-test5'.
 * <br/>
 * Immutable object.
 *
 */
@Value
@Builder
@With
public class Version implements Comparable<Version> {

    /**
     * Accepts one to three dot-separated numbers, then an optional qualifier after '.' or '-'. For
     * example, 1.2.3-test5 gives major 1, minor 2, patch 3 and q test5.
     */
    static Pattern VERSION = Pattern.compile("^(\\d+)(\\.(?<m>\\d+))?(\\.(?<p>\\d+))?([.\\-](?<q>.+))?$");
    /**
     * Splits a qualifier that ends in digits: test5 gives test and 5. SNAPSHOT has no trailing
     * digit, so it stays whole with no qualifier version.
     */
    static Pattern QUALIFIER_VERSION = Pattern.compile("^(\\w+?)(\\d+)$");
    static String SNAPSHOT = "SNAPSHOT";
    static String RC = "RC";

    int major;
    Integer minor;
    Integer patch;
    String qualifier;
    Integer qualifierVersion;

    /**
     * An absent minor or patch reads as 0, so 1 and 1.0.0 compare equal in compareTo.
     */
    public int getMinor() {
        return Optional.ofNullable(minor).orElse(0);
    }

    public int getPatch() {
        return Optional.ofNullable(patch).orElse(0);
    }


    public int getQualifierVersion() {
        return Optional.ofNullable(qualifierVersion).orElse(0);
    }

    public boolean hasQualifier() {
        return qualifier != null;
    }

    public boolean isSnapshot() {
        return SNAPSHOT.equalsIgnoreCase(qualifier);
    }

    public boolean isReleaseCandidate() {
        return RC.equalsIgnoreCase(qualifier);
    }

    /**
     * Calculate the following version for this version.
     * <br/>
     * If patch version is present, it is incremented, e.g. {@code 1.2.3} -> {@code 1.2.4}.<br/>
     * Otherwise, if minor version is present, it is incremented, e.g. {@code 1.2} -> {@code 1.3}.<br/>
     * Otherwise the major version is incremented, e.g. {@code 1} -> {@code 2}.<br/>
     * The qualifier is kept.
     *
     * @return the following version
     */
    public Version next() {
        // Bumps the last part that was present and keeps qualifier and qualifier version. For
        // example, 1.2-RC1 becomes minor 3, still RC1.
        return patch != null ? withPatch(patch + 1) :
                minor != null ? withMinor(minor + 1) : nextMajor();
    }

    /**
     * Calculate the previous version for this version.
     * <br/>
     * If patch version is present, it is decremented, e.g. {@code 1.2.2} -> {@code 1.2.1}.<br/>
     * Otherwise, if minor version is present, it is decremented, e.g. {@code 1.3} -> {@code 1.2}.<br/>
     * Otherwise the major version is decremented, e.g. {@code 2} -> {@code 1}.<br/>
     * The qualifier is kept.
     *
     * @return the previous version
     */
    public Version prev() {
        return patch != null ? withPatch(patch - 1) :
                minor != null ? withMinor(minor - 1) : withMajor(major - 1);
    }

    public Version nextMajor() {
        return withMajor(major + 1);
    }


    public static Version parse(String version) {
        // A null version throws NullPointerException here.
        Matcher matcher = VERSION.matcher(version);

        Preconditions.checkArgument(matcher.matches(), "Invalid version format [" + version + "]");

        return parseQualifierVersion(Version.builder().major(versionNumber(matcher.group(1)))
                .minor(versionNumber(matcher.group("m")))
                .patch(versionNumber(matcher.group("p"))), matcher);
    }

    private static Version parseQualifierVersion(Version.VersionBuilder version, Matcher matcher) {
        String qualifier = matcher.group("q");
        if (qualifier != null) {
            Matcher qualifierVersion = QUALIFIER_VERSION.matcher(qualifier);
            if(qualifierVersion.matches()) {

                return version
                        .qualifier(qualifierVersion.group(1))
                        .qualifierVersion(versionNumber(qualifierVersion.group(2)))
                        .build();
            }
        }
        return version.qualifier(qualifier).build();
    }


    /**
     * Null means the part was absent. Digit runs past Integer.MAX_VALUE make parseInt throw
     * NumberFormatException.
     */
    private static Integer versionNumber(String text) {
        return Optional.ofNullable(text).map(Integer::parseInt).orElse(null);
    }

    public static Version random() {
        Random random = new Random();
        return Version.builder()
                .major(random.nextInt(10))
                .minor(random.nextInt(99))
                .patch(random.nextInt(99))
                .build();
    }

    /**
     * All parts unset: major 0 with no minor, patch or qualifier, which prints as 0.0.0.
     */
    public static Version zero() {
        return Version.builder().build();
    }

    /**
     * Compares this object with the specified object for order.  Returns a negative integer, zero, or a positive integer
     * as this object is less than, equal to, or greater than the specified object.
     *
     * @param other Object to be compared
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than
     * the specified object.
     */
    @Override
    public int compareTo(Version other) {
        int result = Integer.compare(this.getMajor(), other.getMajor());
        if(result != 0) {
            return result;
        }
        result = Integer.compare(getMinor(), other.getMinor());
        if(result != 0) {
            return result;
        }
        result = Integer.compare(getPatch(), other.getPatch());
        if(result != 0) {
            return result;
        }

        // Qualifiers compare ignoring case, then by qualifier version with absent read as 0, so
        // RC1 sorts below RC2.
        if(hasQualifier() && other.hasQualifier()) {
            result = Objects.compare(getQualifier(), other.getQualifier(),
                    String::compareToIgnoreCase);
            if(result != 0) {
                return result;
            }
            return Integer.compare(getQualifierVersion(), other.getQualifierVersion());
        }

        return Boolean.compare(other.hasQualifier(), hasQualifier());
    }

    @Override
    @JsonValue
    public String toString() {
        // Always prints minor and patch, and joins the qualifier with '.'. For example, 1.2-test5
        // prints as 1.2.0.test5.
        return major +
                String.format(".%s.%s", getMinor(), getPatch()) +
                (qualifier != null ? "." + qualifier + (qualifierVersion != null ? qualifierVersion : ""): "");
    }
}
