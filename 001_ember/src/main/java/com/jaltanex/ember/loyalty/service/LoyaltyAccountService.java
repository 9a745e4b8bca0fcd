package com.jaltanex.ember.loyalty.service;

import com.jaltanex.ember.loyalty.model.LoyaltyAccount;
import com.jaltanex.ember.loyalty.repository.LoyaltyAccountRepository;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loyalty accounts, one per restaurant and customer.
 */
@Service
@RequiredArgsConstructor
public class LoyaltyAccountService {

    private final LoyaltyAccountRepository accountRepository;

    /** The user's account in the tenant; opened with zero points when there is none, else left untouched. */
    @Transactional
    public LoyaltyAccount findOrCreate(UUID tenantId, String userId) {
        // save runs only when the lookup finds nothing, so an existing account's points are never
        // reset. If two calls miss the lookup together, the tenant_id/user_id unique constraint
        // fails the later insert.
        return accountRepository.findByTenantIdAndUserId(tenantId, userId)
                .orElseGet(() -> accountRepository.save(LoyaltyAccount.builder()
                        .tenantId(tenantId)
                        .userId(userId)
                        .totalPoints(0)
                        .createdAt(LocalDateTime.now())
                        .build()));
    }
}
