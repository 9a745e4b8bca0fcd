/*
 * Reads subscription receipts for the platform views. Its search methods share one JPQL filter in
 * which each null parameter switches its own condition off. search returns a page newest first
 * with a matching count query, and searchAll returns every match oldest first.
 */
package com.jaltanex.ember.billing.receipt.repository;

import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SubscriptionReceiptRepository extends JpaRepository<SubscriptionReceipt, UUID> {

    /**
     * Newest receipt first, by receipt number.
     */
    List<SubscriptionReceipt> findByRestaurantIdOrderByNumberDesc(UUID restaurantId);

    /**
     * True when the restaurant has at least one receipt that has not been voided.
     */
    boolean existsByRestaurantIdAndVoidedAtIsNull(UUID restaurantId);

    /**
     * from is inclusive and to exclusive on issuedAt; voided null matches all rows, true only
     * voided ones and false only unvoided ones; the casts give the timestamp parameters a type for
     * the is-null test.
     */
    String FILTER =
            " from SubscriptionReceipt r where "
            + "(cast(:from as timestamp) is null or r.issuedAt >= :from) and "
            + "(cast(:to as timestamp) is null or r.issuedAt < :to) and "
            + "(:restaurantId is null or r.restaurantId = :restaurantId) and "
            + "(:voided is null or (:voided = true and r.voidedAt is not null) "
            + "or (:voided = false and r.voidedAt is null))";

    /**
     * The count query reuses FILTER so the page total counts the same rows the content query
     * returns.
     */
    @Query(value = "select r" + FILTER + " order by r.number desc", countQuery = "select count(r)" + FILTER)
    Page<SubscriptionReceipt> search(@Param("from") Instant from, @Param("to") Instant to,
                                     @Param("restaurantId") UUID restaurantId,
                                     @Param("voided") Boolean voided, Pageable pageable);

    /** Unpaged, for the Excel export — same filters, every row. */
    @Query("select r" + FILTER + " order by r.number asc")
    List<SubscriptionReceipt> searchAll(@Param("from") Instant from, @Param("to") Instant to,
                                        @Param("restaurantId") UUID restaurantId,
                                        @Param("voided") Boolean voided);
}
