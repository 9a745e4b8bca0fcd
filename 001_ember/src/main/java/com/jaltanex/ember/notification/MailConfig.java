/*
 * Picks the mail sender bean from configuration: a missing or blank Resend API key yields the
 * logging sender, and any other key yields a Resend sender built on a RestClient with fixed
 * connect and read timeouts.
 */
package com.jaltanex.ember.notification;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/**
 * Cableado del {@link MailSender}: con {@code ember.mail.resend-api-key} configurado se usa
 * {@link ResendMailSender}; sin él, {@link LoggingMailSender}.
 */
@Configuration
@EnableConfigurationProperties(MailProperties.class)
public class MailConfig {

    /** Tiempo máx. para conectar / recibir respuesta de Resend. */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    @Bean
    public MailSender mailSender(MailProperties props, RestClient.Builder restClientBuilder) {
        String apiKey = props.getResendApiKey();
        // isBlank treats a key made only of spaces as absent, so such a key falls back to logging.
        if (apiKey == null || apiKey.isBlank()) {
            return new LoggingMailSender();
        }
        // The timeouts, 5 s to connect and 10 s to read, bound how long one send can block waiting
        // on Resend.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(READ_TIMEOUT_MS);
        return new ResendMailSender(restClientBuilder.requestFactory(factory), props);
    }
}
