/*
 * Unchecked exception offering the standard no-argument, message and message-with-cause
 * constructors, so methods that throw it need not declare it.
 */
package com.valdador.plugin.framework.license;

public class InvalidLicensePropertyException extends RuntimeException {

	public InvalidLicensePropertyException() {
		super();
	}
	
	public InvalidLicensePropertyException(String message) {
		super(message);
	}
	
	public InvalidLicensePropertyException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
