/*
 * Stand-in of the host platform's role service (pm_roles).
 */
package com.valdador.pwfl.administration.structure;

public interface RoleService {

    /** The participant roleId defined in that package and process definition, or null. */
    Role getRole(String packageId, String processDefinitionId, String roleId);
}
