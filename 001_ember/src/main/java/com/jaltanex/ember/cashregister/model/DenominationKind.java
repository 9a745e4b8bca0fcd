/*
 * Physical form of a counted denomination: paper bill or coin.
 */
package com.jaltanex.ember.cashregister.model;

public enum DenominationKind { BILL, COIN }
