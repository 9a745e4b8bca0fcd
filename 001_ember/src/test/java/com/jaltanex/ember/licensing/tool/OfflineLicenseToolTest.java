package com.jaltanex.ember.licensing.tool;

import com.jaltanex.ember.hub.license.InvalidLicenseException;
import com.jaltanex.ember.hub.license.LicenseKey;
import com.jaltanex.ember.hub.license.LicenseKeyParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Calls OfflineLicenseTool.run with command-line style options. The private key comes either from
 * a key file option or as Base64 text in the second argument. The written licence is read back
 * with LicenseKeyParser: it must verify under its own public key, fail under a second generated
 * key, and fail after any single character it tests is changed. Bad options throw a message naming
 * the problem and write no output file. Run in a separate JVM, the tool exits with status 1 and
 * prints text starting with "Error: ".
 */
class OfflineLicenseToolTest {

    static KeyPair keys;
    static KeyPair otherKeys;

    @TempDir Path dir;

    @BeforeAll
    static void keyPairs() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    @Test
    void writesALicenceThatOnlyItsPublicKeyAccepts() throws Exception {
        // The Base64 key is followed by a newline, so reading the key file must cope with a
        // trailing line break.
        Path keyFile = Files.writeString(dir.resolve("hub-license.key"),
                Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n");
        Path out = dir.resolve("license.key");
        // A null second argument means no Base64 key text, so the key can only come from
        // --private-key-file.
        String printed = OfflineLicenseTool.run(args("la-casa", "ana@example.com", "a1b2-c3d4-e5f6-7890",
                "--private-key-file", keyFile.toString(), "--out", out.toString()), null);

        String licence = Files.readString(out);
        LicenseKeyParser parser = new LicenseKeyParser();
        LicenseKey key = parser.parseAndVerify(licence, keys.getPublic());
        assertThat(printed).contains("restaurantId: " + key.restaurantId());
        assertThat(key.grant().slug()).isEqualTo("la-casa");
        // The code was given in lower case; the grant stores it upper-cased.
        assertThat(key.grant().equipmentCode()).isEqualTo("A1B2-C3D4-E5F6-7890");
        assertThatThrownBy(() -> parser.parseAndVerify(licence, otherKeys.getPublic()))
                .isInstanceOf(InvalidLicenseException.class);
        // Three positions are tested: one inside the first part, the '.' separator itself, and one
        // five characters before the end. A character that is 'A' becomes 'B' and any other
        // becomes 'A', so each position always changes, and each altered licence must be refused.
        for (int i : new int[] {10, licence.indexOf('.'), licence.length() - 5}) {
            String changed = licence.substring(0, i) + (licence.charAt(i) == 'A' ? 'B' : 'A') + licence.substring(i + 1);
            assertThatThrownBy(() -> parser.parseAndVerify(changed, keys.getPublic()))
                    .isInstanceOf(InvalidLicenseException.class);
        }
    }

    @Test
    void badOptionsEndInTheirError() throws Exception {
        String env = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        String out = dir.resolve("license.key").toString();
        // Each call changes one value from a valid set: a missing --out, a slug with capitals and
        // a double hyphen, an email without '@', an equipment code of three groups instead of
        // four, and no key.
        assertThatThrownBy(() -> OfflineLicenseTool.run(args("la-casa", "ana@example.com", "A1B2-C3D4-E5F6-7890"), env))
                .hasMessage("Falta --out.");
        assertThatThrownBy(() -> OfflineLicenseTool.run(args("La--Casa", "ana@example.com", "A1B2-C3D4-E5F6-7890",
                "--out", out), env)).hasMessageContaining("slug");
        assertThatThrownBy(() -> OfflineLicenseTool.run(args("la-casa", "ana.example.com", "A1B2-C3D4-E5F6-7890",
                "--out", out), env)).hasMessageContaining("correo");
        assertThatThrownBy(() -> OfflineLicenseTool.run(args("la-casa", "ana@example.com", "A1B2-C3D4-E5F6",
                "--out", out), env)).hasMessageContaining("código de equipo");
        assertThatThrownBy(() -> OfflineLicenseTool.run(args("la-casa", "ana@example.com", "A1B2-C3D4-E5F6-7890",
                "--out", out), null)).hasMessageContaining("clave privada");
        // None of the failing calls wrote the output file.
        assertThat(Files.exists(Path.of(out))).isFalse();

        // Starts the same java binary with the test classpath and gives --slug without a value.
        // redirectErrorStream merges stderr into the stream read below.
        Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OfflineLicenseTool.class.getName(), "--slug")
                .redirectErrorStream(true).start();
        assertThat(tool.waitFor()).isEqualTo(1);
        assertThat(new String(tool.getInputStream().readAllBytes())).startsWith("Error: ");
    }

    /**
     * Appends the extra options after the ten fixed ones. For example, more = {"--out", path}
     * gives twelve elements.
     */
    private static String[] args(String slug, String email, String code, String... more) {
        String[] base = {"--name", "La Casa", "--slug", slug, "--admin-name", "Ana", "--admin-email", email,
                "--equipment-code", code};
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }
}
