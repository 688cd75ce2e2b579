/*
 * Decrypts a value and throws an unchecked exception unless the result equals the given plugin
 * key.
 */
package com.valdador.plugin.framework.license;

public class FreeLicenseValidator {

	public static void validate(String encryptedValue, String pluginKey) {
		String value = FreeLicenseDecryptor.decrypt(encryptedValue);
		if (!pluginKey.equals(value)) {
			throw new InvalidFreeLicenseException();
		}
	}
}
