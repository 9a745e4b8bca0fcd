package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.event.EmailVerificationRequested;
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
 * Bridges identity to mail: listens for {@link EmailVerificationRequested}
 * <em>after the transaction that created the pending account commits</em>,
 * builds a {@link MailMessage}, and sends it on a dedicated async executor
 * (never the web request thread). Mirrors {@link PasswordResetMailListener};
 * send failures are logged (without the raw token) and swallowed so a failing
 * mail sender never fails the already-persisted registration.
 */
@Slf4j
@Component
public class EmailVerificationMailListener {

	private final MailSender mailSender;

	private final Executor executor;

	/** Null when not auto-constructed (test path passes an executor). */
	private final ExecutorService ownedExecutor;

	@Autowired
	public EmailVerificationMailListener(MailSender mailSender) {
		// A daemon thread does not block JVM exit; a single thread sends mails one at a time, in
		// order.
		this.ownedExecutor = Executors.newSingleThreadExecutor(r -> {
			var t = new Thread(r, "email-verification-mail");
			t.setDaemon(true);
			return t;
		});
		this.mailSender = mailSender;
		this.executor = this.ownedExecutor;
	}

	/**
	 * Package-private so tests can inject a synchronous executor that this bean never shuts down.
	 */
	EmailVerificationMailListener(MailSender mailSender, Executor executor) {
		this.mailSender = mailSender;
		this.executor = executor;
		this.ownedExecutor = null;
	}

	/**
	 * Runs only after commit, so a rolled-back registration sends no link for a token that was
	 * never stored.
	 */
	@TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
	public void onVerificationRequested(EmailVerificationRequested event) {
		// Build on the caller thread - the event carries the raw token, which is
		// embedded into the message and then dropped.
		MailMessage message = EmailVerificationEmail.build(event);
		// A rejected task (for example after shutdown) is logged so the committed transaction's
		// caller is not affected.
		try {
			executor.execute(() -> send(message));
		}
		catch (RuntimeException ex) {
			log.warn("Verification email not queued: {}", ex.getMessage());
		}
	}

	private void send(MailMessage message) {
		try {
			mailSender.send(message);
		}
		catch (RuntimeException ex) {
			log.warn("Verification email not sent: {}", ex.getMessage());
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
