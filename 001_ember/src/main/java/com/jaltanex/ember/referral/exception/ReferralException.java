/*
 * Unchecked exception for referral errors that pairs the message with an HTTP status and an error
 * code. The three factories fix the status to 400, 409 or 404 and pass the code and message
 * through unchanged.
 */
package com.jaltanex.ember.referral.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * Domain exception for the referral service. Carries an HTTP status and a stable error
 * code alongside the message.
 */
@Getter
public class ReferralException extends RuntimeException {

    /**
     * Both fields are final and set only in the constructor, so only Lombok getters expose them.
     */
    private final HttpStatus status;
    private final String code;

    public ReferralException(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public static ReferralException badRequest(String code, String message) {
        return new ReferralException(HttpStatus.BAD_REQUEST, code, message);
    }

    public static ReferralException conflict(String code, String message) {
        return new ReferralException(HttpStatus.CONFLICT, code, message);
    }

    public static ReferralException notFound(String code, String message) {
        return new ReferralException(HttpStatus.NOT_FOUND, code, message);
    }
}
