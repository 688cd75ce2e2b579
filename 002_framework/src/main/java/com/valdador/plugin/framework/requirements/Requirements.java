/*
 * Bundles a license flag with a set of requirements, created either through the Lombok builder,
 * where @Singular lets requirements be added one at a time, or through the static factories.
 * mandatory and optional both filter the set through select and collect the matches into a new set
 * on each call.
 */
package com.valdador.plugin.framework.requirements;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class Requirements {

	boolean licenseRequired;
	
	@Singular
	Set<Requirement> requirements;

	public Stream<Requirement> stream() {
		return requirements.stream();
	}

	public Set<Requirement> mandatory() {
		return select(Requirement::isMandatory);
	}

	public Set<Requirement> optional() {
		return select(Requirement::isOptional);
	}

	private Set<Requirement> select(Predicate<Requirement> test) {
		return requirements.stream()
				.filter(test)
				.collect(Collectors.toSet());
	}
	
	/**
	 * Every factory except licenseRequired(boolean) sets the flag to false, and that one pairs it
	 * with an empty set; duplicates passed to of collapse in the hash set according to
	 * Requirement's equals and hashCode.
	 */
	public static Requirements of(Requirement... requirements) {
		return new Requirements(false, Sets.newHashSet(requirements));
	}

	public static Requirements of(Collection<Requirement> requirements) {
		return new Requirements(false, Sets.newHashSet(requirements));
	}

	public static Requirements none() {
		return new Requirements(false, Collections.emptySet());
	}
	
	public static Requirements licenseRequired(boolean licenseRequired) {
		return new Requirements(licenseRequired, Collections.emptySet());
	}
	
}
