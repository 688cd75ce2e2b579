/*
 * Stand-in of the host platform's organizational unit finder (pm_organizationalunits).
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;

public interface OrganizationalUnitFinder {

    /** Units with that name. */
    List<OrganizationalUnit> findByName(String name, String... relations);

    /** Units in which the user holds positions. */
    List<OrganizationalUnit> findByUserName(String userName, String... relations);

    /** All units below the unit with that id, at any depth (the unit itself excluded). */
    List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId) throws OrganizationalUnitNotFoundException;
}
