package com.jaltanex.ember.billing.receipt.email;

import java.util.UUID;

/** Asks for a receipt to be emailed once the current transaction commits. */
public record ReceiptEmailRequested(UUID receiptId) {}
