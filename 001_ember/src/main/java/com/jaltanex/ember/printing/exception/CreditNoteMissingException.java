package com.jaltanex.ember.printing.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** The refund has no credit note to print. */
@ResponseStatus(HttpStatus.CONFLICT)
public class CreditNoteMissingException extends RuntimeException {

    public CreditNoteMissingException(Long refundId) {
        super("Refund " + refundId + " has no credit note");
    }
}
