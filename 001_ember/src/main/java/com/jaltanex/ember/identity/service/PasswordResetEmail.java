package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.event.PasswordResetRequested;
import com.jaltanex.ember.notification.EmailLayout;
import com.jaltanex.ember.notification.MailMessage;

/**
 * Builds the Spanish "reset your password" {@link MailMessage}. Pure assembly -
 * no I/O. The subject carries no token, and the body sends the token only
 * inside the link.
 */
final class PasswordResetEmail {

	static final String SUBJECT = "Restablece tu contraseña de Ember";

	private PasswordResetEmail() {
	}

	static MailMessage build(PasswordResetRequested event) {
		// The raw token goes only into the link query string.
		String link = event.linkBase() + "/reset-password?token=" + event.rawToken();
		String html = EmailLayout.render(event.linkBase(), new EmailLayout.Content(
				event.name(),
				"Recibimos una solicitud para restablecer la contraseña de tu cuenta de Ember.",
				"Crear nueva contraseña",
				link,
				"El enlace vence en 30 minutos y solo funciona una vez.",
				"Si no lo pediste, ignora este correo; tu contraseña no cambia."));
		String text = """
				Hola %s,

				Recibimos una solicitud para restablecer la contraseña de tu cuenta de Ember.
				Crea una nueva aquí: %s

				El enlace vence en 30 minutos y solo funciona una vez.
				Si no lo pediste, ignora este correo; tu contraseña no cambia.
				""".formatted(event.name() == null ? "" : event.name(), link);
		return new MailMessage(event.email(), SUBJECT, html, text);
	}
}
