/*
 * Holds CORS settings bound from properties under ember.cors, with Lombok accessors; each
 * initializer is the default used when a property is unset.
 */
package com.jaltanex.ember.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "ember.cors")
public class CorsProperties {

    /**
     * Wrapped in ArrayList because List.of results cannot be modified.
     */
    private List<String> allowedOrigins = new ArrayList<>(List.of(
            "http://localhost:5173",
            "http://localhost:3000"
    ));

    private List<String> allowedOriginPatterns = new ArrayList<>();

    private List<String> allowedMethods = new ArrayList<>(List.of(
            "GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS"
    ));

    private List<String> allowedHeaders = new ArrayList<>(List.of("*"));

    private List<String> exposedHeaders = new ArrayList<>();

    private boolean allowCredentials = true;

    /**
     * Number of seconds a browser may cache a preflight response; 3600 is one hour.
     */
    private long maxAge = 3600L;
}
