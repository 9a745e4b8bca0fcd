package com.jaltanex.ember.config;

/**
 * Well-known WebSocket session attribute keys and values.
 */
public final class WebSocketSessionAttributes {

    /**
     * Key of the logical endpoint the client connected to.
     */
    public static final String ENDPOINT_ATTRIBUTE = "wsEndpoint";

    /**
     * Key of the remote peer address of the session.
     */
    public static final String REMOTE_ADDRESS_ATTRIBUTE = "wsRemoteAddress";

    /**
     * Endpoint value for the print agent endpoint.
     */
    public static final String PRINT_AGENT_ENDPOINT = "print-agent";

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private WebSocketSessionAttributes() {}
}
