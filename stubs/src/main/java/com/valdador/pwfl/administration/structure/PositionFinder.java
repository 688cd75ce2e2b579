/*
 * Stand-in of the host platform's position finder (pm_positions).
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

public interface PositionFinder {

    /** Positions held by the user with that login. */
    List<Position> findByUserName(String userName, String... relations);

    /** Positions with that name. */
    List<Position> findByName(String name, String... relations);

    /** The position with that symbol, or null. */
    Position findBySymbol(String symbol, String... relations);
}
