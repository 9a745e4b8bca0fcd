/*
 * Checks referral rules as plain static logic, with no Spring context.
 * ReferralEligibility.takesPart is tried across plan, a boolean second argument and deployment
 * mode. ReferralStatus.canMoveTo is tried against every status, so the full transition table is
 * pinned down.
 */
package com.jaltanex.ember.referral;

import com.jaltanex.ember.referral.model.ReferralStatus;
import com.jaltanex.ember.referral.service.ReferralEligibility;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import static com.jaltanex.ember.referral.model.ReferralStatus.PENDING;
import static com.jaltanex.ember.referral.model.ReferralStatus.REWARD_APPLIED;
import static com.jaltanex.ember.referral.model.ReferralStatus.SECOND_PAYMENT;
import static com.jaltanex.ember.referral.model.ReferralStatus.VOIDED;
import static com.jaltanex.ember.restaurant.model.DeploymentMode.CLOUD;
import static com.jaltanex.ember.restaurant.model.DeploymentMode.HUB;
import static com.jaltanex.ember.restaurant.model.RestaurantPlan.FREE;
import static com.jaltanex.ember.restaurant.model.RestaurantPlan.PRO;
import static org.assertj.core.api.Assertions.assertThat;

class ReferralRulesTest {

    @Test
    void freeTakesPartOnlyAtAHubAndDemoNever() {
        // PRO takes part on CLOUD, but FREE takes part only at a HUB. When the second argument is
        // true, even PRO at a HUB is refused, so that flag overrides both plan and mode.
        assertThat(ReferralEligibility.takesPart(PRO, false, CLOUD)).isTrue();
        assertThat(ReferralEligibility.takesPart(FREE, false, CLOUD)).isFalse();
        assertThat(ReferralEligibility.takesPart(FREE, false, HUB)).isTrue();
        assertThat(ReferralEligibility.takesPart(PRO, true, HUB)).isFalse();
    }

    @Test
    void referralsMoveForwardOnly() {
        // Each status's targets are gathered from all enum values and compared as exact sets. A
        // newly reachable status therefore fails here until it is listed. REWARD_APPLIED and
        // VOIDED have no targets, so they are terminal.
        assertThat(targets(PENDING)).containsExactlyInAnyOrder(SECOND_PAYMENT, VOIDED);
        assertThat(targets(SECOND_PAYMENT)).containsExactlyInAnyOrder(REWARD_APPLIED, VOIDED);
        assertThat(targets(REWARD_APPLIED)).isEmpty();
        assertThat(targets(VOIDED)).isEmpty();
        // A null target answers false instead of throwing.
        assertThat(PENDING.canMoveTo(null)).isFalse();
    }

    /**
     * Builds the set of statuses that from::canMoveTo accepts by filtering values(). EnumSet keeps
     * declaration order, though the assertions ignore order.
     */
    private static EnumSet<ReferralStatus> targets(ReferralStatus from) {
        EnumSet<ReferralStatus> to = EnumSet.noneOf(ReferralStatus.class);
        Arrays.stream(ReferralStatus.values()).filter(from::canMoveTo).forEach(to::add);
        return to;
    }
}
