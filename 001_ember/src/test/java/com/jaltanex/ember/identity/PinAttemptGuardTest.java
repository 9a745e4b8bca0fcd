/*
 * Checks PinVerificationService's lockout, using a waiter from a PRO restaurant and the shared PIN
 * constant. Five wrong PINs lock the account even when each attempt runs inside a caller
 * transaction that is rolled back, so the miss count is stored outside that transaction. A correct
 * PIN after four misses resets the count.
 */
package com.jaltanex.ember.identity;

import com.jaltanex.ember.identity.exception.InvalidPinException;
import com.jaltanex.ember.identity.exception.PinLockedException;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.service.PinVerificationService;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PinAttemptGuardTest extends IntegrationTest {

    @Autowired PinVerificationService pins;
    @Autowired PlatformTransactionManager transactionManager;

    @Test
    void failuresCountThoughTheCallersTransactionRollsBackAndLockTheAccount() {
        User waiter = user(restaurant(RestaurantPlan.PRO), Role.WAITER);
        TransactionTemplate caller = new TransactionTemplate(transactionManager);
        // Each miss runs in its own caller transaction marked rollback-only. If the misses were
        // written in that transaction, they would be lost and no lock would follow.
        for (int i = 0; i < 5; i++) {
            caller.executeWithoutResult(status -> {
                assertThatThrownBy(() -> pins.verify(waiter.getEmail(), "0000")).isInstanceOf(InvalidPinException.class);
                status.setRollbackOnly();
            });
        }
        // After five misses, even the correct PIN is refused with PinLockedException.
        assertThatThrownBy(() -> pins.verify(waiter.getEmail(), PIN)).isInstanceOf(PinLockedException.class);
    }

    @Test
    void aSuccessClearsTheRunOfMisses() {
        User waiter = user(restaurant(RestaurantPlan.PRO), Role.WAITER);
        for (int i = 0; i < 4; i++) {
            assertThatThrownBy(() -> pins.verify(waiter.getEmail(), "0000")).isInstanceOf(InvalidPinException.class);
        }
        // Four misses, one short of locking, then a success. One more miss followed by a success
        // proves that the count started again from zero.
        pins.verify(waiter.getEmail(), PIN);
        assertThatThrownBy(() -> pins.verify(waiter.getEmail(), "0000")).isInstanceOf(InvalidPinException.class);
        pins.verify(waiter.getEmail(), PIN);
    }
}
