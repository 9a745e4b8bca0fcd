/*
 * Unchecked exception whose message names a resource that was not found.
 */
package com.jaltanex.ember.config;

public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
