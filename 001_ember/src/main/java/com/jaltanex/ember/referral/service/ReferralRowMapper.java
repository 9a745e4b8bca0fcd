/*
 * Turns a batch of referrals into flat ReferralRow records with the code's owner, the referrer's
 * name and the referred restaurant's name and plan. toRows collects every id it needs and fetches
 * codes, then restaurants, then ambassadors, with one findAllById each. It keys each result by id
 * in a map, so the final pass only reads maps. A code, restaurant or ambassador the lookups do not
 * return leaves the matching row fields null instead of failing.
 */
package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.referral.dto.ReferralRow;
import com.jaltanex.ember.referral.model.Ambassador;
import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.model.ReferralOwnerType;
import com.jaltanex.ember.referral.repository.AmbassadorRepository;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** Denormalizes referrals into rows — one batched lookup per repository, zero queries in the row loop. */
@Component
public class ReferralRowMapper {

    private final ReferralCodeRepository codeRepository;
    private final RestaurantRepository restaurantRepository;
    private final AmbassadorRepository ambassadorRepository;

    public ReferralRowMapper(ReferralCodeRepository codeRepository,
                             RestaurantRepository restaurantRepository,
                             AmbassadorRepository ambassadorRepository) {
        this.codeRepository = codeRepository;
        this.restaurantRepository = restaurantRepository;
        this.ambassadorRepository = ambassadorRepository;
    }

    /**
     * Output keeps input order, one row per referral. The code map must come first because the
     * restaurant and ambassador id sets are read off the codes it returns.
     */
    public List<ReferralRow> toRows(List<Referral> referrals) {
        // Returns early so no repository is queried for an empty batch.
        if (referrals.isEmpty()) {
            return List.of();
        }
        // distinct() keeps repeated codes out of the lookup; the map is keyed by the code string,
        // which is what each referral stores.
        Map<String, ReferralCode> codes = codeRepository
                .findAllById(referrals.stream().map(Referral::getCode).distinct().toList())
                .stream().collect(Collectors.toMap(ReferralCode::getCode, Function.identity()));

        // Both sides of the relationship: the referred restaurants and the
        // referrers that are restaurants themselves.
        Set<UUID> restaurantIds = new HashSet<>();
        // One set feeds a single restaurant lookup, so a restaurant that both referred and was
        // referred is fetched once; codes without a restaurant id are skipped.
        referrals.forEach(r -> restaurantIds.add(r.getReferredRestaurantId()));
        codes.values().stream().map(ReferralCode::getRestaurantId)
                .filter(Objects::nonNull).forEach(restaurantIds::add);
        Map<UUID, Restaurant> restaurants = restaurantRepository.findAllById(restaurantIds)
                .stream().collect(Collectors.toMap(Restaurant::getId, Function.identity()));

        Map<UUID, Ambassador> ambassadors = ambassadorRepository.findAllById(
                        codes.values().stream().map(ReferralCode::getAmbassadorId)
                                .filter(Objects::nonNull).toList())
                .stream().collect(Collectors.toMap(Ambassador::getId, Function.identity()));

        return referrals.stream().map(r -> {
            ReferralCode code = codes.get(r.getCode());
            Restaurant referred = restaurants.get(r.getReferredRestaurantId());
            // A referral whose code was not found gets a null owner type, so neither branch below
            // runs and referrerName stays null.
            ReferralOwnerType type = code == null ? null : code.getOwnerType();
            String referrerName = null;
            // The owner type picks the map that names the referrer: a RESTAURANT code reads the
            // restaurant map, an AMBASSADOR code the ambassador map.
            if (type == ReferralOwnerType.RESTAURANT) {
                Restaurant referrer = restaurants.get(code.getRestaurantId());
                referrerName = referrer == null ? null : referrer.getName();
            } else if (type == ReferralOwnerType.AMBASSADOR) {
                Ambassador ambassador = ambassadors.get(code.getAmbassadorId());
                referrerName = ambassador == null ? null : ambassador.getName();
            }
            // Owner ids are copied from the code even when the named entity was not found, so a
            // row can carry an id with a null name.
            return new ReferralRow(
                    r.getId(),
                    r.getCode(),
                    type,
                    code == null ? null : code.getRestaurantId(),
                    code == null ? null : code.getAmbassadorId(),
                    referrerName,
                    r.getReferredRestaurantId(),
                    referred == null ? null : referred.getName(),
                    referred == null ? null : referred.getPlan(),
                    r.getStatus(),
                    r.getNote(),
                    r.getCreatedAt(),
                    r.getSecondPaymentAt(),
                    r.getRewardAppliedAt(),
                    r.getVoidedAt(),
                    r.getVersion());
        }).toList();
    }
}
