package com.jaltanex.ember.numbering;

/**
 * One sequential number, reserved and formatted. {@code number} is the plain integer; {@code code} is
 * the human-readable composite.
 */
public record IssuedNumber(int number, String code) {}
