/*
 * Registers the Hub's two file-backed stores under the hub profile only. Each store is built from
 * a path read from its own setting, and a setting that is missing stops the context from starting.
 */
package com.jaltanex.ember.hub;

import com.jaltanex.ember.hub.license.HubStateStore;
import com.jaltanex.ember.hub.sync.ReferralCacheStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/** The Hub's file-backed stores, each at the path its setting names. */
@Configuration
@Profile("hub")
public class HubConfig {

    /**
     * Spring converts the setting's text to a Path before the store is built.
     */
    @Bean
    public HubStateStore hubStateStore(@Value("${ember.hub.state-file}") Path file) {
        return new HubStateStore(file);
    }

    @Bean
    public ReferralCacheStore referralCacheStore(@Value("${ember.hub.referral-cache-file}") Path file) {
        return new ReferralCacheStore(file);
    }
}
