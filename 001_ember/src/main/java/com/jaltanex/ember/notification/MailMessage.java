package com.jaltanex.ember.notification;

/** Un correo listo para enviar: destinatario, asunto y cuerpo (HTML, con un alternativo en texto). */
public record MailMessage(String to, String subject, String html, String text) {
}
