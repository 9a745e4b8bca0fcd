package com.jaltanex.ember.billing.exception;

/** The discount needs an admin's email and PIN, and the request carried none. */
public class DiscountNeedsAdminException extends RuntimeException {

    /**
     * Fixed message; it does not say which rule required the authorization.
     */
    public DiscountNeedsAdminException() {
        super("This discount needs an administrator's authorization");
    }
}
