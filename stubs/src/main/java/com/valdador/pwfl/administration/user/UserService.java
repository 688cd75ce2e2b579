/*
 * Stand-in of the host platform's user service (usertable).
 */
package com.valdador.pwfl.administration.user;

public interface UserService {

    /** The user with that login, or null. */
    User getUser(String userName, String... relations);

    /** The user with that login, or null; compared ignoring case unless caseSensitive. */
    User getUser(String userName, boolean caseSensitive);

    /** Stores the user's fields. */
    void updateUser(User user);
}
