package com.jaltanex.ember.hub.control;

/** Holds the admin sign-in handed to the person at the Hub on its first run or after a reset. */
public final class FirstRunCredentialHolder {

    /** An admin's e-mail and plain one-time password; never stored. */
    public record Credential(String email, String password) {}

    /**
     * This class has no instances; it only scopes the Credential record.
     */
    private FirstRunCredentialHolder() {}
}
