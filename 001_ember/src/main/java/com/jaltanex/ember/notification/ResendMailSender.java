/*
 * Sends each MailMessage as one JSON POST through a RestClient whose base URL is fixed at
 * construction. The API key and the sender address are read from MailProperties on every send.
 */
package com.jaltanex.ember.notification;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

/**
 * Envía por la API REST de Resend ({@code POST {resend-base-url}/emails}, clave como bearer). Un
 * fallo (red o respuesta no 2xx) lanza una {@link org.springframework.web.client.RestClientException}.
 */
public class ResendMailSender implements MailSender {

    private final RestClient client;
    private final MailProperties props;

    public ResendMailSender(RestClient.Builder builder, MailProperties props) {
        // The base URL is read only here, so a later change to the property does not reach this
        // client.
        this.client = builder.baseUrl(props.getResendBaseUrl()).build();
        this.props = props;
    }

    @Override
    public void send(MailMessage message) {
        // Map.of rejects null values, so a null from, subject, html or text throws
        // NullPointerException before any request is made; the single recipient is sent as a
        // one-element list.
        client.post()
                .uri("/emails")
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + props.getResendApiKey())
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of(
                        "from", props.getFrom(),
                        "to", List.of(message.to()),
                        "subject", message.subject(),
                        "html", message.html(),
                        "text", message.text()))
                .retrieve()
                .toBodilessEntity();
    }
}
