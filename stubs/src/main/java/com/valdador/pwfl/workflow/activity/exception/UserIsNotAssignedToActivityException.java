/*
 * Stand-in of the host platform's exception for an activity that is not in the user's worklist.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class UserIsNotAssignedToActivityException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserIsNotAssignedToActivityException(String message) {
        super(message);
    }
}
