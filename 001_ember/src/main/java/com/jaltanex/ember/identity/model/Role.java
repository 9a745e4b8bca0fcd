package com.jaltanex.ember.identity.model;

/**
 * Account roles used for authorization.
 */
public enum Role {
	/**
	 * Only customer accounts go through email verification in the shown services.
	 */
	CUSTOMER,
	WAITER,
	KITCHEN,
	ADMIN,
	ACCOUNTANT
}
