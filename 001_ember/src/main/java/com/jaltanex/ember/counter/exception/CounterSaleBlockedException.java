package com.jaltanex.ember.counter.exception;

import lombok.Getter;

/**
 * A counter sale refused before anything is written; {@code code} tells the client why
 * (NO_OPEN_SHIFT, NO_OPEN_REGISTER, CASH_NOT_ENOUGH).
 */
@Getter
public class CounterSaleBlockedException extends RuntimeException {

    private final String code;

    /**
     * The code is sent to the client as the error code, with 409.
     */
    public CounterSaleBlockedException(String code, String message) {
        super(message);
        this.code = code;
    }
}
