package com.jaltanex.ember.notification;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuración de correo transaccional (prefijo {@code ember.mail}).
 * <ul>
 *   <li>{@code resend-api-key}: clave de API de Resend; sin ella, los correos se loguean en vez
 *       de enviarse.</li>
 *   <li>{@code from}: remitente.</li>
 *   <li>{@code public-app-url}: base del frontend para armar los enlaces.</li>
 *   <li>{@code resend-base-url}: base de la API REST de Resend (por defecto {@code https://api.resend.com}).</li>
 * </ul>
 */
@Data
@ConfigurationProperties(prefix = "ember.mail")
public class MailProperties {

    /**
     * Empty by default, which selects the logging sender.
     */
    private String resendApiKey = "";
    private String from = "Ember <no-reply@localhost>";
    /**
     * Local frontend default; production needs the public URL or the links in emails will point at
     * localhost.
     */
    private String publicAppUrl = "http://localhost:5173";
    /**
     * Overridable so a different endpoint can be used in place of the public Resend API.
     */
    private String resendBaseUrl = "https://api.resend.com";
}
