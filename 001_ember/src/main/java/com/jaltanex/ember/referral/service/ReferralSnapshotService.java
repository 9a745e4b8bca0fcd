/*
 * Builds the referral summary for one restaurant: its own code, whether it takes part, and each
 * restaurant referred with that code. snapshotFor runs in one read-only transaction. It resolves
 * referred restaurant names with a single batched lookup rather than one query per referral.
 */
package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.referral.dto.ReferralSnapshot;
import com.jaltanex.ember.referral.dto.ReferralSnapshotItem;
import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;
import com.jaltanex.ember.referral.repository.ReferralRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** A restaurant's referral code, its eligibility and the restaurants it referred. */
@Service
public class ReferralSnapshotService {

    private final ReferralCodeRepository codeRepository;
    private final ReferralRepository referralRepository;
    private final RestaurantRepository restaurantRepository;

    public ReferralSnapshotService(ReferralCodeRepository codeRepository,
                                   ReferralRepository referralRepository,
                                   RestaurantRepository restaurantRepository) {
        this.codeRepository = codeRepository;
        this.referralRepository = referralRepository;
        this.restaurantRepository = restaurantRepository;
    }

    @Transactional(readOnly = true)
    public ReferralSnapshot snapshotFor(UUID restaurantId) {
        // An id with no restaurant row counts as eligible; only a found restaurant is passed to
        // ReferralEligibility.
        boolean eligible = restaurantRepository.findById(restaurantId)
                .map(ReferralEligibility::takesPart).orElse(true);
        Optional<ReferralCode> code = codeRepository.findByRestaurantId(restaurantId);
        // Without a code there are no referrals to list, so the snapshot has a null code and an
        // empty list but still reports eligibility.
        if (code.isEmpty()) {
            return new ReferralSnapshot(null, List.of(), eligible);
        }
        List<Referral> referrals = referralRepository.findByCodeOrderByCreatedAtDesc(code.get().getCode());
        // Names are keyed by restaurant id; a referral whose restaurant was not returned gets a
        // null name in its item.
        Map<UUID, String> names = restaurantRepository
                .findAllById(referrals.stream().map(Referral::getReferredRestaurantId).toList())
                .stream().collect(Collectors.toMap(Restaurant::getId, Restaurant::getName));
        // Items keep the repository's createdAt-descending order, newest referral first.
        return new ReferralSnapshot(
                code.get().getCode(),
                referrals.stream()
                        .map(r -> new ReferralSnapshotItem(
                                names.get(r.getReferredRestaurantId()),
                                r.getCreatedAt(),
                                r.getStatus()))
                        .toList(),
                eligible);
    }
}
