package com.jaltanex.ember.licensing.tool;

import com.jaltanex.ember.hub.license.EquipmentCode;
import com.jaltanex.ember.hub.license.InvalidLicenseException;
import com.jaltanex.ember.hub.license.LicenseKeyParser;
import com.jaltanex.ember.hub.license.OfflineGrant;
import com.jaltanex.ember.licensing.service.LicenseIssuingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Emite una clave de licencia offline que amarra un negocio y un admin a
 * un equipo concreto, identificado por su código de equipo. Cada clave
 * lleva un restaurantId nuevo.
 *
 * <p>Es una CLI: lee la clave privada del archivo dado con
 * {@code --private-key-file} o de la variable de entorno
 * HUB_LICENSE_PRIVATE_KEY, y escribe la clave en el archivo de {@code --out}.
 */
public final class OfflineLicenseTool {

    /**
     * --private-key-file is optional, since the environment variable can supply the key.
     */
    private static final List<String> REQUIRED =
            List.of("--name", "--slug", "--admin-name", "--admin-email", "--equipment-code", "--out");
    /**
     * Lowercase letters and digits in groups joined by single hyphens: "la-casa-2" passes,
     * "-casa", "casa--2" and "Casa" do not.
     */
    private static final String SLUG = "^[a-z0-9]+(-[a-z0-9]+)*$";

    private OfflineLicenseTool() {}

    public static void main(String[] args) {
        try {
            System.out.println(run(args, System.getenv("HUB_LICENSE_PRIVATE_KEY")));
        } catch (IllegalArgumentException | IllegalStateException | IOException | InvalidLicenseException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Takes the environment key as a parameter so it can be called without touching the real
     * environment.
     */
    static String run(String[] args, String envPrivateKey) throws IOException, InvalidLicenseException {
        Map<String, String> opts = parse(args);
        for (String name : REQUIRED) {
            if (opts.getOrDefault(name, "").isBlank()) {
                throw new IllegalArgumentException("Falta " + name + ".");
            }
        }
        // Normalized to uppercase before validation, so "a1b2-c3d4-e5f6-7890" is accepted and
        // signed in uppercase.
        String code = opts.get("--equipment-code").trim().toUpperCase(Locale.ROOT);
        if (!EquipmentCode.isValid(code)) {
            throw new IllegalArgumentException(
                    "El código de equipo debe verse como A1B2-C3D4-E5F6-7890.");
        }
        String slug = opts.get("--slug").trim();
        if (!slug.matches(SLUG)) {
            throw new IllegalArgumentException("El slug solo admite minúsculas, números y guiones simples.");
        }
        String adminEmail = opts.get("--admin-email").trim();
        // Only checks for an "@"; no further validation of the address.
        if (!adminEmail.contains("@")) {
            throw new IllegalArgumentException("El correo del admin no es válido.");
        }

        // --private-key-file gana sobre la variable de entorno.
        String privateKey = opts.containsKey("--private-key-file")
                ? Files.readString(Path.of(opts.get("--private-key-file"))).strip()
                : envPrivateKey;
        // A key file that is empty or only whitespace is rejected here too, after strip.
        if (privateKey == null || privateKey.isBlank()) {
            throw new IllegalArgumentException("Falta la clave privada: define HUB_LICENSE_PRIVATE_KEY "
                    + "o pasa --private-key-file.");
        }

        // El id se genera aquí: uno nuevo por cada clave emitida.
        LicenseIssuingService issuer = new LicenseIssuingService(privateKey);
        // Because each run makes a new id, issuing twice for the same business yields two distinct
        // locals on the Hub.
        UUID restaurantId = UUID.randomUUID();

        String key = issuer.issueOffline(restaurantId, new OfflineGrant(
                opts.get("--name").trim(), slug,
                opts.get("--admin-name").trim(), adminEmail, code));

        // Se verifica la firma de la clave antes de escribirla.
        new LicenseKeyParser().parseAndVerify(key, issuer.publicKey());

        Path out = Path.of(opts.get("--out"));
        // Overwrites any existing file at that path.
        Files.writeString(out, key);

        return "license.key escrito en " + out.toAbsolutePath() + System.lineSeparator()
                + "restaurantId: " + restaurantId + System.lineSeparator()
                + "Código de equipo: " + code;
    }

    private static Map<String, String> parse(String[] args) {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; ) {
            // Every option needs a value: a trailing flag or a bare word stops parsing. A repeated
            // flag keeps its last value.
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("Argumento inesperado: " + args[i]);
            }
            opts.put(args[i], args[i + 1]);
            i += 2;
        }
        return opts;
    }
}
