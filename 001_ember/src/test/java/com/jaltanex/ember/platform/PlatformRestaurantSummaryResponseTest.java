/*
 * Checks that PlatformRestaurantSummaryResponse.from copies a Restaurant's fields and derives the
 * hub status from a HubActivation's last heartbeat. Without an activation the status is
 * NEVER_SEEN. A heartbeat one minute old counts as ONLINE and one sixteen minutes old as OFFLINE,
 * so the cutoff lies somewhere between the two.
 */
package com.jaltanex.ember.platform;

import com.jaltanex.ember.licensing.model.HubActivation;
import com.jaltanex.ember.platform.model.dto.HubStatus;
import com.jaltanex.ember.platform.model.dto.PlatformRestaurantSummaryResponse;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class PlatformRestaurantSummaryResponseTest {

    @Test
    void summarizesARestaurantAndItsHubLiveness() {
        Restaurant r = Restaurant.builder().id(UUID.randomUUID()).name("La Casa").slug("la-casa")
                .plan(RestaurantPlan.PRO).status(RestaurantStatus.ACTIVE).deploymentMode(DeploymentMode.HUB)
                .branchLocked(true).createdAt(Instant.parse("2026-01-01T00:00:00Z")).build();
        PlatformRestaurantSummaryResponse summary = PlatformRestaurantSummaryResponse.from(r);
        assertThat(summary.getId()).isEqualTo(r.getId());
        assertThat(summary.getSlug()).isEqualTo("la-casa");
        assertThat(summary.getDeploymentMode()).isEqualTo(DeploymentMode.HUB);
        assertThat(summary.isBranchLocked()).isTrue();
        // The one-argument overload takes no activation, so the hub is reported as never seen.
        assertThat(summary.getHubStatus()).isEqualTo(HubStatus.NEVER_SEEN);

        HubActivation activation = new HubActivation();
        // Heartbeats are set relative to Instant.now, so the result does not depend on when the
        // test runs.
        activation.setLastHeartbeatAt(Instant.now().minus(Duration.ofMinutes(1)));
        assertThat(PlatformRestaurantSummaryResponse.from(r, activation).getHubStatus()).isEqualTo(HubStatus.ONLINE);
        activation.setLastHeartbeatAt(Instant.now().minus(Duration.ofMinutes(16)));
        assertThat(PlatformRestaurantSummaryResponse.from(r, activation).getHubStatus()).isEqualTo(HubStatus.OFFLINE);
    }
}
