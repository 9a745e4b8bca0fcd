/*
 * Builds TurnstileVerifier through TurnstileConfig with properties pointing at a Turnstile stub.
 * The stub is started on a free local port with the secret "site-secret" before each test and
 * stopped after it. check returns quietly for a token the stub issued and throws
 * CaptchaFailedException for unknown or blank tokens, and when nothing listens at the verify URL.
 * An empty secret turns checking off.
 */
package com.jaltanex.ember.identity.captcha;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClient;

import stubs.TurnstileStub;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.assertThatNoException;

/** TurnstileVerifier.check against the Turnstile stand-in on a free port. */
class TurnstileVerifierTest {

    private TurnstileStub turnstile;

    @BeforeEach
    void start() throws Exception {
        turnstile = TurnstileStub.start(freePort(), "site-secret");
    }

    /**
     * Binds port 0, reads the number the system chose, then closes the socket, so the port is free
     * but not reserved.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterEach
    void stop() {
        turnstile.stop();
    }

    private TurnstileVerifier verifier(String secret) {
        return verifier(secret, turnstile.port());
    }

    private static TurnstileVerifier verifier(String secret, int port) {
        TurnstileProperties props = new TurnstileProperties();
        props.setSecretKey(secret);
        props.setVerifyUrl("http://localhost:" + port + TurnstileStub.VERIFY_PATH);
        // Goes through the configuration method, not the constructor, so the wiring the
        // application uses is what gets tested.
        return new TurnstileConfig().turnstileVerifier(props, RestClient.builder());
    }

    @Test
    void passesAnIssuedTokenAndFailsOtherwise() {
        TurnstileVerifier verifier = verifier("site-secret");
        String token = turnstile.issueToken();
        assertThatNoException().isThrownBy(() -> verifier.check(token));
        assertThatThrownBy(() -> verifier.check("made-up")).isInstanceOf(CaptchaFailedException.class);
        assertThatThrownBy(() -> verifier.check(" ")).isInstanceOf(CaptchaFailedException.class);
    }

    @Test
    void withoutASecretNothingIsChecked() {
        // An empty secret skips the check entirely, even for a null token.
        assertThatNoException().isThrownBy(() -> verifier("").check(null));
    }

    @Test
    void anUnreachableSiteverifyFails() throws Exception {
        // A second free port has no listener, so the request cannot connect and the failure
        // surfaces as CaptchaFailedException.
        TurnstileVerifier verifier = verifier("site-secret", freePort());
        assertThatThrownBy(() -> verifier.check(turnstile.issueToken())).isInstanceOf(CaptchaFailedException.class);
    }
}
