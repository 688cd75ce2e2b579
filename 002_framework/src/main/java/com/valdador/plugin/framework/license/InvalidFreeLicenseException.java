/*
 * Unchecked exception thrown when a decrypted free-license value does not equal the plugin key;
 * callers need not declare it.
 */
package com.valdador.plugin.framework.license;

public class InvalidFreeLicenseException extends RuntimeException {

	public InvalidFreeLicenseException() {
		super();
	}
	
	public InvalidFreeLicenseException(String message) {
		super(message);
	}
	
	public InvalidFreeLicenseException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
