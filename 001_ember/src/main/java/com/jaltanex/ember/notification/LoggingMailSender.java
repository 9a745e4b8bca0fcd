package com.jaltanex.ember.notification;

import lombok.extern.slf4j.Slf4j;

/**
 * Sin clave de Resend: registra destinatario y asunto en vez de enviar. Nunca el cuerpo, que puede
 * llevar enlaces con tokens.
 */
@Slf4j
public class LoggingMailSender implements MailSender {

    /**
     * Callers see a normal return, since nothing is thrown and nothing is sent.
     */
    @Override
    public void send(MailMessage message) {
        log.info("Mail not sent (no Resend key): to={} subject={}", message.to(), message.subject());
    }
}
