package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.event.PasswordResetRequested;
import com.jaltanex.ember.notification.MailMessage;
import com.jaltanex.ember.notification.MailSender;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Bridges identity to mail: listens for {@link PasswordResetRequested} <em>after
 * the transaction that issued the token commits</em>, builds a
 * {@link MailMessage}, and sends it on a dedicated async executor (never the web
 * request thread). Send failures are logged (without the raw token) and
 * swallowed so a failing mail sender never fails the already-issued reset.
 */
@Slf4j
@Component
public class PasswordResetMailListener {

	private final MailSender mailSender;

	private final Executor executor;

	/** Null when not auto-constructed (test path passes an executor). */
	private final ExecutorService ownedExecutor;

	@Autowired
	public PasswordResetMailListener(MailSender mailSender) {
		// A daemon single-thread executor sends mails in order and does not block JVM exit.
		this.ownedExecutor = Executors.newSingleThreadExecutor(r -> {
			var t = new Thread(r, "password-reset-mail");
			t.setDaemon(true);
			return t;
		});
		this.mailSender = mailSender;
		this.executor = this.ownedExecutor;
	}

	/**
	 * Package-private so tests can inject an executor that this bean never shuts down.
	 */
	PasswordResetMailListener(MailSender mailSender, Executor executor) {
		this.mailSender = mailSender;
		this.executor = executor;
		this.ownedExecutor = null;
	}

	/**
	 * After commit, a rolled-back token issue never sends a link.
	 */
	@TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
	public void onResetRequested(PasswordResetRequested event) {
		// Build on the caller thread - the event carries the raw token, which is
		// embedded into the message and then dropped.
		MailMessage message = PasswordResetEmail.build(event);
		try {
			executor.execute(() -> send(message));
		}
		catch (RuntimeException ex) {
			log.warn("Password reset email not queued: {}", ex.getMessage());
		}
	}

	private void send(MailMessage message) {
		try {
			mailSender.send(message);
		}
		catch (RuntimeException ex) {
			log.warn("Password reset email not sent: {}", ex.getMessage());
		}
	}

	@PreDestroy
	void shutdown() {
		// Only the executor this bean created is shut down.
		if (ownedExecutor != null) {
			ownedExecutor.shutdown();
		}
	}
}
