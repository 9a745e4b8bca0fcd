package com.jaltanex.ember.restaurant.model;

/**
 * Where a restaurant runs: in the cloud, or on its own on-premises Hub.
 */
public enum DeploymentMode {
    CLOUD,
    HUB;

    /**
     * A Hub restaurant is served by its own Hub, so the cloud refuses its requests when the mode is
     * enforced (the cloud; the Hub itself does not enforce it). A null mode counts as CLOUD.
     */
    public static boolean isClosedToWeb(Restaurant restaurant, boolean enforced) {
        // A null mode fails the == HUB test, which is how null counts as CLOUD. With enforced
        // false the result is always false.
        return enforced && restaurant.getDeploymentMode() == HUB;
    }
}
