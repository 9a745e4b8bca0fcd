/*
 * Derived Spring Data queries over one account's loyalty transactions: the full history newest
 * first, and the entries tied to one bill.
 */
package com.jaltanex.ember.loyalty.repository;

import com.jaltanex.ember.loyalty.model.LoyaltyTransaction;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LoyaltyTransactionRepository extends JpaRepository<LoyaltyTransaction, Long> {
    List<LoyaltyTransaction> findByLoyaltyAccountIdOrderByCreatedAtDesc(Long accountId);
    List<LoyaltyTransaction> findByLoyaltyAccountIdAndBillId(Long accountId, Long billId);
}
