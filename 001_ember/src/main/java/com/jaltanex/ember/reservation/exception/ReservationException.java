package com.jaltanex.ember.reservation.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * A refused booking action, with its HTTP status and a stable error code.
 */
@Getter
public class ReservationException extends RuntimeException {

    private final HttpStatus status;
    private final String code;

    public ReservationException(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
