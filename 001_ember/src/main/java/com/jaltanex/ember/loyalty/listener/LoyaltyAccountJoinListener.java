package com.jaltanex.ember.loyalty.listener;

import com.jaltanex.ember.loyalty.service.LoyaltyAccountService;
import com.jaltanex.ember.session.event.ParticipantJoined;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Asegura que un comensal registrado tenga cuenta de fidelidad en el
 * restaurante cada vez que se une a una sesión. Los invitados no tienen cuenta.
 */
@Component
@RequiredArgsConstructor
public class LoyaltyAccountJoinListener {

    private final LoyaltyAccountService loyaltyAccountService;

    @EventListener
    public void handleParticipantJoined(ParticipantJoined event) {
        // Guests are skipped even when they carry a userId.
        if (event.guest()) return;              // invitados sin cuenta de fidelidad
        if (event.userId() == null) return;     // sin usuario no hay cuenta que crear
        // Runs on every join, so findOrCreate must leave an existing account untouched; the
        // account is per tenant and user.
        loyaltyAccountService.findOrCreate(event.tenantId(), event.userId());
    }
}
