package com.jaltanex.ember.session.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** A menu item that is not available was ordered. */
@ResponseStatus(HttpStatus.CONFLICT)
public class ItemUnavailableException extends RuntimeException {

    public ItemUnavailableException(Long itemId, String name) {
        super("Item not available: " + name);
    }
}
