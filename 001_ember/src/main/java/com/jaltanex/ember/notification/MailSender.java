package com.jaltanex.ember.notification;

/**
 * Contrato de envío de correo. La implementación que despacha el {@link MailMessage}
 * (Resend vía HTTP, o el fallback que sólo loguea) se elige en {@link MailConfig} según
 * haya clave configurada.
 */
public interface MailSender {

    /**
     * Whether failures throw or are only logged depends on the implementation chosen by
     * MailConfig.
     */
    void send(MailMessage message);
}
