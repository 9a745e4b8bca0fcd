/*
 * Exercises the MailSender that MailConfig builds from MailProperties. With an API key it posts
 * the message to a ResendStub server, started fresh for each test on a free local port. With a
 * blank key it only logs the recipient and subject. The stub accepts only the key it was started
 * with, so sending with another key shows that a refused send surfaces as a RestClientException
 * and delivers nothing.
 */
package com.jaltanex.ember.notification;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

import stubs.ResendStub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** MailConfig's choice of sender, each sender sending, against the Resend stand-in on a free port. */
@ExtendWith(OutputCaptureExtension.class)
class MailConfigTest {

    private static final MailMessage MAIL = new MailMessage("ana@test.local", "Hola", "<p>secret-link</p>", "secret-link");

    private ResendStub resend;

    @BeforeEach
    void start() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the stub
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        resend = ResendStub.start(port, "re_key");
    }

    @AfterEach
    void stop() {
        resend.stop();
    }

    private MailSender sender(String key) {
        MailProperties props = new MailProperties();
        props.setResendApiKey(key);
        // Each sender is pointed at the stub's own port, so it never contacts the real service.
        props.setResendBaseUrl("http://localhost:" + resend.port());
        return new MailConfig().mailSender(props, RestClient.builder());
    }

    @Test
    void withAKeyTheResendSenderDelivers() {
        sender("re_key").send(MAIL);
        assertThat(resend.received()).singleElement().satisfies(m -> {
            assertThat(m.to()).containsExactly("ana@test.local");
            assertThat(m.subject()).isEqualTo("Hola");
            assertThat(m.text()).isEqualTo("secret-link");
        });
    }

    @Test
    void aRefusedSendThrows() {
        assertThatThrownBy(() -> sender("re_other").send(MAIL)).isInstanceOf(RestClientException.class);
        assertThat(resend.received()).isEmpty();
    }

    @Test
    void withoutAKeyTheMailIsOnlyLoggedWithoutItsBody(CapturedOutput output) {
        // A whitespace-only key is treated as no key, so the logging sender is chosen.
        sender(" ").send(MAIL);
        // The HTML and text parts both carry secret-link, so its absence from the output shows
        // that neither part is logged.
        assertThat(output.getAll()).contains("to=ana@test.local subject=Hola").doesNotContain("secret-link");
        assertThat(resend.received()).isEmpty();
    }
}
