/*
 * Stand-in of the host platform's user finder (users of usertable and their positions).
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface UserFinder {

    /** The user with that login, or null. */
    User findByUserName(String userName, String... relations);

    /** Active users holding a position in the organizational unit with that symbol. */
    List<User> findByOU(String ouSymbol);

    /** Users holding a position that carries the role with that database id. */
    List<User> findByRoleId(Long roleId);

    /** Users whose property equals the value, optionally paged. */
    List<User> findByProperty(String property, Object value, Integer firstResult, Integer maxResults,
            String... relations);

    /** Runs the criteria (built on User) in a session of its own. */
    List<User> findByCriteria(DetachedCriteria criteria, Integer firstResult, Integer maxResults, boolean distinct);
}
