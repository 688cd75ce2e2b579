/*
 * Stand-in of the host platform's structure service (pm_organizationalunits, pm_positions).
 */
package com.valdador.pwfl.administration.structure;

public interface StructureService {

    /** The unit with that id, or null. */
    OrganizationalUnit getOrganizationalUnit(Long id, String... relations);

    /** The unit with that symbol, or null. */
    OrganizationalUnit getOrganizationalUnit(String symbol, String... relations);

    /** The position with that id, or null. */
    Position getPosition(Long id, String... relations);

    /** The position with that symbol, or null. */
    Position getPosition(String symbol, String... relations);
}
