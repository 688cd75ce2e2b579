/*
 * Stand-in of the host platform's exception for an unknown organizational unit.
 */
package com.valdador.pwfl.administration.structure.exception;

public class OrganizationalUnitNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public OrganizationalUnitNotFoundException(String message) {
        super(message);
    }
}
