package com.jaltanex.ember.hub.license;

/** A licence key whose encoding, signature or content does not verify. */
public class InvalidLicenseException extends Exception {

    /**
     * The exception is checked, so every caller of parseAndVerify has to handle a rejected key.
     */
    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
