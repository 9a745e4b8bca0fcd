/*
 * Sets up STOMP over WebSocket with the print-agent handshake endpoint and an in-memory broker for
 * /topic destinations. The handshake origins come from the same CorsProperties lists used for HTTP
 * CORS.
 */
package com.jaltanex.ember.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket with the simple in-memory broker for {@code /topic/**} (e.g.
 * {@code /topic/session/{id}}). It defines the {@code brokerMessagingTemplate} bean that
 * {@link TransactionAwareMessagingTemplate} wraps.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    private final CorsProperties corsProperties;

    public WebSocketConfig(CorsProperties corsProperties) {
        this.corsProperties = corsProperties;
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker keeps subscriptions in this process's memory only, so they are lost on
        // restart and not shared between instances.
        registry.enableSimpleBroker("/topic");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Both lists are copied here, and an origin outside both is refused at the handshake.
        registry.addEndpoint("/" + WebSocketSessionAttributes.PRINT_AGENT_ENDPOINT)
                .setAllowedOrigins(corsProperties.getAllowedOrigins().toArray(String[]::new))
                .setAllowedOriginPatterns(corsProperties.getAllowedOriginPatterns().toArray(String[]::new));
    }
}
