/*
 * Carries the message of a failed provisioning, load or use of the configuration. Callers build it
 * with the two factory methods and throw what they return. It extends GeneralSecurityException, so
 * it is a checked exception.
 */
package com.cylalor.authcontrolmobilehl.exception;

import java.security.GeneralSecurityException;

/**
 * Raised when provisioning, loading or using the stored configuration fails. The message is shown
 * to the user as it is, so it should be readable text.
 */
public class ProvisioningException extends GeneralSecurityException {

    /**
     * Private, so instances come only from create and fromMessage.
     */
    private ProvisioningException(String message) {
        super(message);
    }

    /**
     * Builds an exception carrying the given message.
     * @param message the message returned by getMessage()
     * @return the new exception, for the caller to throw
     */
    public static ProvisioningException create(String message) {
        return new ProvisioningException(message);
    }

    /**
     * Wraps the message of another failure, which may be null.
     * @param message the message of the original failure
     * @return the new exception, for the caller to throw
     */
    public static ProvisioningException fromMessage(String message) {
        // Behaves the same as create, so a null message gives an exception whose getMessage()
        // returns null.
        return new ProvisioningException(message);
    }
}
