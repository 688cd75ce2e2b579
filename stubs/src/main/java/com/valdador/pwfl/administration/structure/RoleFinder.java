/*
 * Stand-in of the host platform's role finder (pm_roles given to positions).
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

public interface RoleFinder {

    /** The roles of all the positions of the user with that login. */
    List<Role> findByUserName(String userName);
}
