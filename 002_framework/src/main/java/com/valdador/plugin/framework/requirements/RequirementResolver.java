/*
 * Declares a single-method contract that turns a Requirement into a Resolution.
 */
package com.valdador.plugin.framework.requirements;

public interface RequirementResolver {

    Resolution resolve(Requirement requirement);

}
