package com.jaltanex.ember.notification;

import java.time.Year;

import org.springframework.web.util.HtmlUtils;

/**
 * Maquetación HTML compartida de los correos de Ember: logo centrado, tarjeta y pie legal.
 *
 * <p>Se usan tablas e <em>inline styles</em>; el logo se sirve como PNG desde la base de enlaces.</p>
 */
public final class EmailLayout {

    /** Ruta del logo PNG, relativa a la base de enlaces. */
    public static final String LOGO_PATH = "/email/ember-logo.png";

    /** URL pública del sitio, usada en los enlaces del pie. */
    private static final String SITE = "https://panel.example";
    private static final String LINK_STYLE = "color:#71717a;text-decoration:underline";

    /** Los campos que varían entre un correo de acción (verificar / reset). */
    public record Content(String name, String intro, String buttonLabel, String link, String expiry,
                           String ignoreNote) {
    }

    private EmailLayout() {
    }

    /** Correo de acción: saludo, párrafo, botón, enlace de respaldo y nota de expiración. */
    public static String render(String linkBase, Content c) {
        // The %% in width="100%%" is needed because the text goes through formatted(); a single %
        // would be read as a format specifier. Only name is escaped here; intro, buttonLabel,
        // expiry, ignoreNote and link go into the HTML as given, so callers must pass markup-ready
        // text.
        String card = """
                        <p style="margin:0 0 16px;font-size:18px;font-weight:bold">Hola %s,</p>
                        <p style="margin:0 0 28px;font-size:15px;line-height:22px;color:#3f3f46">%s</p>
                        <table role="presentation" width="100%%" cellpadding="0" cellspacing="0" border="0">
                          <tr><td align="center" style="padding:0 0 28px">
                            <a href="%s" style="display:inline-block;background:#920703;color:#ffffff;font-size:15px;font-weight:bold;text-decoration:none;padding:14px 32px;border-radius:10px">%s</a>
                          </td></tr>
                        </table>
                        <p style="margin:0 0 8px;font-size:14px;line-height:20px;color:#3f3f46">%s</p>
                        <p style="margin:0 0 24px;font-size:13px;line-height:19px;color:#71717a">%s</p>
                        <p style="margin:0;padding-top:16px;border-top:1px solid #e4e4e7;font-size:12px;line-height:18px;color:#a1a1aa">¿El botón no funciona? Copia y pega este enlace en tu navegador:<br><a href="%s" style="color:#920703;word-break:break-all">%s</a></p>
                """
                .formatted(esc(c.name()), c.intro(), c.link(), c.buttonLabel(), c.expiry(),
                        c.ignoreNote(), c.link(), c.link());
        // The card is placed into the shared frame, so every action email gets the same logo and
        // footer.
        return frame(linkBase, card);
    }

    /**
     * Correo de documento: mismo marco que {@link #render} pero con un cuerpo
     * propio ya armado ({@code bodyHtml}) en vez de un botón.
     */
    public static String renderDocument(String linkBase, String name, String intro, String bodyHtml) {
        // bodyHtml is appended after formatted() rather than passed as an argument, so any % signs
        // inside it are not taken as format specifiers.
        String card = """
                        <p style="margin:0 0 16px;font-size:18px;font-weight:bold">Hola %s,</p>
                        <p style="margin:0 0 24px;font-size:15px;line-height:22px;color:#3f3f46">%s</p>
                """
                .formatted(esc(name), intro)
                + bodyHtml + "\n";
        return frame(linkBase, card);
    }

    /**
     * Null becomes an empty string, so a missing name renders as "Hola ," instead of failing.
     */
    private static String esc(String raw) {
        return HtmlUtils.htmlEscape(raw == null ? "" : raw);
    }

    /** Envoltura común (logo + marca, tarjeta blanca, pie legal) para cualquier correo. */
    private static String frame(String linkBase, String card) {
        // The %% in the widths is escaped for formatted(). The card is inserted unescaped at
        // column zero; the whitespace after %s only keeps the closing tag indented.
        return """
                <!doctype html>
                <html lang="es">
                <head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"></head>
                <body style="margin:0;padding:0;background:#f4f4f5">
                <table role="presentation" width="100%%" cellpadding="0" cellspacing="0" border="0" style="background:#f4f4f5">
                  <tr><td align="center" style="padding:32px 16px">
                    <table role="presentation" width="100%%" cellpadding="0" cellspacing="0" border="0" style="max-width:480px;font-family:Arial,Helvetica,sans-serif;color:#18181b">
                      <tr><td align="center" style="padding:0 0 20px">
                        <img src="%s" width="48" height="54" alt="Ember" style="display:block;border:0;width:48px;height:54px">
                        <div style="margin-top:8px;font-size:20px;font-weight:bold;letter-spacing:0.5px;color:#920703">Ember</div>
                      </td></tr>
                      <tr><td style="background:#ffffff;border-radius:16px;padding:32px 28px;border:1px solid #e4e4e7">
                %s      </td></tr>
                      <tr><td align="center" style="padding:24px 8px 0;font-size:12px;line-height:18px;color:#71717a">%s</td></tr>
                    </table>
                  </td></tr>
                </table>
                </body>
                </html>
                """
                .formatted(linkBase + LOGO_PATH, card, footer());
    }

    /**
     * Neither href nor label is escaped; both must already be valid HTML.
     */
    private static String link(String href, String label) {
        return "<a href=\"" + href + "\" style=\"" + LINK_STYLE + "\">" + label + "</a>";
    }

    /** Pie legal común a todos los correos: qué es Ember, soporte y datos de la empresa. */
    private static String footer() {
        // Non-breaking spaces keep the separator dot from starting a wrapped line.
        String dot = " &nbsp;·&nbsp; ";
        return "<p style=\"margin:0 0 12px\">Gestión de restaurantes en tiempo real: comandas, mesas y analítica en un solo panel.</p>"
                + "<p style=\"margin:0 0 8px\">"
                + link(SITE, "panel.example") + dot
                + link(SITE + "/contacto", "Contacto") + dot
                + link("https://wa.me/50500000000", "WhatsApp +505 0000-0000") + dot
                + link("https://www.facebook.com/profile.php?id=000000000000000", "Facebook")
                + "</p>"
                + "<p style=\"margin:0 0 12px\">"
                + link(SITE + "/privacy", "Política de privacidad") + dot
                + link(SITE + "/terms", "Términos de servicio")
                + "</p>"
                + "<p style=\"margin:0 0 12px;color:#a1a1aa\">Recibiste este correo porque se usó esta dirección en una cuenta de Ember. Es un mensaje automático: no lo respondas; si necesitas ayuda, escríbenos por WhatsApp o desde la página de contacto.</p>"
                + "<p style=\"margin:0;color:#a1a1aa\">© " + Year.now().getValue() + " Ember — Corvena · Managua, Nicaragua. Todos los derechos reservados.</p>";
    }
}
