package com.valdador.plugin.framework.license;

import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Utility class responsible for decrypting free-user license data
 * with a symmetric password-based encryptor.
 */
public class FreeLicenseDecryptor {

    private static final BasicTextEncryptor encryptor = new BasicTextEncryptor();

    static {
        encryptor.setPassword("LICENSE_ENCRYPTION_PASSWORD");
    }

    /**
     * Decrypts the provided encrypted license string.
     * <p>
     * Temporarily switches the thread context classloader to the classloader
     * of this class while decrypting, and restores the previous one afterwards.
     *
     * @param encryptedValue encrypted license string to decrypt
     * @return decrypted license string
     */
    public static String decrypt(String encryptedValue) {
        ClassLoader prevClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(FreeLicenseDecryptor.class.getClassLoader());
            return encryptor.decrypt(encryptedValue);
        } finally {
            Thread.currentThread().setContextClassLoader(prevClassLoader);
        }
    }
}
