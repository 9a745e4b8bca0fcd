package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.event.EmailVerificationRequested;
import com.jaltanex.ember.notification.EmailLayout;
import com.jaltanex.ember.notification.MailMessage;

/**
 * Builds the Spanish "confirm your email" {@link MailMessage} for a newly
 * registered (pending) customer. Pure assembly - no I/O. Like the reset email,
 * the subject carries no token and the body sends the token only in the link.
 */
final class EmailVerificationEmail {

	static final String SUBJECT = "Confirma tu correo en Ember";

	private EmailVerificationEmail() {
	}

	static MailMessage build(EmailVerificationRequested event) {
		// The raw token goes only into the link query string, never into the subject.
		String link = event.linkBase() + "/verify-email?token=" + event.rawToken();
		// A null name becomes empty so neither body prints "null".
		String plainName = event.name() == null ? "" : event.name();
		String html = EmailLayout.render(event.linkBase(), new EmailLayout.Content(plainName,
				"Confirma que este es tu correo para empezar a usar tu cuenta de Ember.",
				"Confirmar correo",
				link,
				"El enlace vence en 15 minutos y solo funciona una vez.",
				"Si no creaste esta cuenta, ignora este correo."));
		String text = """
				Hola %s,

				Confirma que este es tu correo para empezar a usar tu cuenta de Ember:
				%s

				El enlace vence en 15 minutos y solo funciona una vez.
				Si no creaste esta cuenta, ignora este correo.
				""".formatted(plainName, link);
		return new MailMessage(event.email(), SUBJECT, html, text);
	}
}
