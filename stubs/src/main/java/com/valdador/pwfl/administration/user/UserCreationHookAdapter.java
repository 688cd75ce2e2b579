/*
 * Stand-in of the host platform's user-creation hook base: the platform calls
 * beforeUserCreation before it stores a new user and userCreated after.
 */
package com.valdador.pwfl.administration.user;

public abstract class UserCreationHookAdapter {

    public void beforeUserCreation(User user) {
    }

    public void userCreated(User user) {
    }
}
