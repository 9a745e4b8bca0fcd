package com.jaltanex.ember.hub.provisioning;

import java.security.SecureRandom;

/** Provisioning of the Hub's admin sign-in. */
public final class HubProvisioningRunner {

    /** No 0/O, 1/l/I, so the password can be read out and typed without mistakes. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final int LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private HubProvisioningRunner() {}

    public static String generateTemporaryPassword() {
        StringBuilder password = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // Each character is drawn uniformly from the 57 symbols. Twelve of them give about 70
            // bits.
            password.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return password.toString();
    }
}
