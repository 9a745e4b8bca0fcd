/*
 * Drives EmailVerificationService for a customer with an unverified email. It watches the
 * EmailVerificationRequested events recorded for each test and polls the shared mail stub for what
 * the listeners actually send. Instead of waiting out the resend cooldown, the test moves the
 * stored token's created_at back three minutes with SQL. Password reset mail is checked by
 * publishing its event inside a transaction that commits, and then waiting for the mail.
 */
package com.jaltanex.ember.identity;

import com.jaltanex.ember.identity.event.EmailVerificationRequested;
import com.jaltanex.ember.identity.event.PasswordResetRequested;
import com.jaltanex.ember.identity.exception.VerifyLinkInvalidException;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.service.EmailVerificationService;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.ResendStub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** E-mail verification links and the two identity mail listeners (the test program mails to the Resend stand-in). */
@RecordApplicationEvents
class IdentityMailTest extends IntegrationTest {

    @Autowired EmailVerificationService verification;
    @Autowired JdbcTemplate jdbc;
    @Autowired ApplicationEventPublisher publisher;
    @Autowired PlatformTransactionManager transactionManager;
    @Autowired ApplicationEvents events;

    @Test
    void sendsResendsAndVerifiesALinkThatItsListenerMails() throws Exception {
        User customer = pendingCustomer();
        // The mailed link starts with the configured front-end address, not the URL passed in
        // here.
        verification.sendLink(customer, "https://forged.example");
        EmailVerificationRequested first = sent().get(0);
        assertThat(awaitMail(customer.getEmail()).subject()).isEqualTo("Confirma tu correo en Ember");
        assertThat(awaitMail(customer.getEmail()).text())
                .contains("http://localhost:5173/verify-email?token=" + first.rawToken());

        // The email has surrounding spaces and the cooldown is still running, so no second event
        // is raised.
        verification.resend(" " + customer.getEmail() + " ", null);
        assertThat(sent()).hasSize(1); // within the cooldown nothing more is sent
        backdate(customer);
        verification.resend(customer.getEmail(), null);
        assertThat(sent()).hasSize(2);
        String second = sent().get(1).rawToken();

        // After a resend the first token is refused. The second token verifies once and is then
        // refused, so a resend revokes earlier tokens and each token works only once.
        assertThatThrownBy(() -> verification.verify(first.rawToken())).isInstanceOf(VerifyLinkInvalidException.class);
        assertThat(verification.verify(second).getEmailVerified()).isTrue();
        assertThatThrownBy(() -> verification.verify(second)).isInstanceOf(VerifyLinkInvalidException.class);
        // Once the email is verified, resend raises no further event.
        verification.resend(customer.getEmail(), null); // verified: no link any more
        assertThat(sent()).hasSize(2);
    }

    @Test
    void replaceLinksRevokesOpenLinksEvenWhenTheCooldownHoldsTheNewOne() {
        User customer = pendingCustomer();
        verification.sendLink(customer, null);
        // replaceLinks sends nothing new inside the cooldown but still revokes the link that was
        // already sent.
        verification.replaceLinks(customer, null);
        assertThat(sent()).hasSize(1);
        assertThatThrownBy(() -> verification.verify(sent().get(0).rawToken()))
                .isInstanceOf(VerifyLinkInvalidException.class);
    }

    @Test
    void passwordResetListenerMailsAfterCommit() throws Exception {
        String email = unique("reset") + "@test.local";
        new TransactionTemplate(transactionManager).executeWithoutResult(s ->
                publisher.publishEvent(new PasswordResetRequested(email, "Ana", "raw-token", "http://front")));
        ResendStub.Mail sent = awaitMail(email);
        assertThat(sent.subject()).isEqualTo("Restablece tu contraseña de Ember");
        assertThat(sent.text()).contains("http://front/reset-password?token=raw-token");
    }

    private User pendingCustomer() {
        User customer = user(restaurant(RestaurantPlan.FREE), Role.CUSTOMER);
        // The helper's user is changed to unverified and saved again, so the service treats it as
        // pending.
        customer.setEmailVerified(false);
        return users.save(customer);
    }

    private List<EmailVerificationRequested> sent() {
        // @RecordApplicationEvents records per test method, so counts start at zero in each test.
        return events.stream(EmailVerificationRequested.class).toList();
    }

    private void backdate(User customer) {
        // Moves every token of this user three minutes into the past; the test relies on that
        // being longer than the cooldown.
        jdbc.update("update email_verification_tokens set created_at = created_at - interval '3 minutes'"
                + " where user_id = ?", customer.getId());
    }

    /** The first mail the program sent to this address (the listeners send on their own thread). */
    private static ResendStub.Mail awaitMail(String to) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about five seconds. The stub may hold mail from other
        // tests, so results are filtered by recipient and the first match is returned.
        for (int i = 0; i < 50; i++) {
            var found = mail.received().stream().filter(m -> m.to().contains(to)).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail to " + to);
    }
}
