package com.jaltanex.ember.session.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** A menu item that is not available was ordered. */
@Getter
@ResponseStatus(HttpStatus.CONFLICT)
public class ItemUnavailableException extends RuntimeException {

    private final Long itemId;

    public ItemUnavailableException(Long itemId, String name) {
        super("Item not available: " + name);
        this.itemId = itemId;
    }
}
