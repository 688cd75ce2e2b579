/*
 * Stand-in of the host workflow engine's checked client exception
 * (org.enhydra.shark.api.client.wfbase.BaseException).
 */
package org.enhydra.shark.api.client.wfbase;

public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
