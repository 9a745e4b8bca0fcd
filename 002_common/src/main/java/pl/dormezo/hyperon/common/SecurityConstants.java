/*
 * Property keys that select the security type for studio and runtime REST, and the path pattern
 * that matches execution endpoints.
 */
package pl.dormezo.hyperon.common;

public class SecurityConstants {
    public static final String HIGSON_STUDIO_SECURITY_TYPE = "higson.studio.security.type";
    public static final String HIGSON_RUNTIME_REST_SECURITY_TYPE = "higson.runtime-rest.security.type";
    public static final String API_EXECUTION_ENDPOINTS = "/api/execution/**";

    private SecurityConstants() {
    }
}
