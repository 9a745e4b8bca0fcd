/*
 * Builds the ambassador code email as one MailMessage with an HTML body and a plain-text body
 * carrying the same content. The HTML part escapes the code and is wrapped by EmailLayout together
 * with the greeting name and the intro paragraph. The text part is filled in directly with a
 * greeting, the intro, the code and the terms and support details. The class exposes only static
 * methods and cannot be instantiated.
 */
package com.jaltanex.ember.referral.email;

import com.jaltanex.ember.notification.EmailLayout;
import com.jaltanex.ember.notification.MailMessage;

import org.springframework.web.util.HtmlUtils;

/**
 * The ambassador's referral code email: the code itself plus links to the
 * program terms and support.
 */
public final class AmbassadorCodeEmail {

  /** The public page with the program terms. */
  static final String TERMS = "https://program.example/referidos";

  /** Support line shown alongside the terms link. */
  static final String WHATSAPP = "+505 5550-0100";

  /**
   * Shared by both bodies: the layout receives it for the HTML, and the text version places it
   * after the greeting.
   */
  private static final String INTRO =
      "Ya eres embajador de Ember. Cuando recomiendes Ember a un restaurante y se suscriba "
          + "con tu código, ese referido queda a tu nombre.";

  private AmbassadorCodeEmail() {}

  public static String subject(String code) {
    return "Tu código de embajador de Ember: " + code;
  }

  /**
   * A null name becomes an empty greeting in the text body; linkBase is handed only to the layout.
   */
  public static MailMessage build(String name, String email, String code, String linkBase) {
    // Escaped before formatting so that characters such as < in a code show as text (&lt;) rather
    // than as markup; the text body uses the raw code.
    String safeCode = HtmlUtils.htmlEscape(code, "UTF-8");
    String body =
        """
        <p style="margin:0 0 8px;font-size:13px;color:#71717a;text-align:center">Tu código</p>
        <p style="margin:0 0 24px;font-size:32px;font-weight:bold;letter-spacing:4px;color:#920703;text-align:center">%s</p>
        <p style="margin:0 0 16px;font-size:14px;line-height:20px;color:#3f3f46">El restaurante tiene que darlo en su primer contacto con Ember: si lo menciona después, el referido no cuenta.</p>
        <p style="margin:0 0 16px;font-size:14px;line-height:20px;color:#3f3f46">Lee las condiciones del programa en <a href="%s" style="color:#920703">program.example/referidos</a>.</p>
        <p style="margin:0;font-size:14px;line-height:20px;color:#3f3f46">¿Dudas? Escríbenos por <a href="https://wa.me/50555500100" style="color:#920703">WhatsApp %s</a>.</p>
        """
            .formatted(safeCode, TERMS, WHATSAPP);
    String html = EmailLayout.renderDocument(linkBase, name, INTRO, body);
    String text =
        """
        Hola %s,

        %s

        Tu código: %s

        El restaurante tiene que darlo en su primer contacto con Ember: si lo menciona después, el referido no cuenta.
        Condiciones del programa: %s
        ¿Dudas? WhatsApp %s
        """
            .formatted(name == null ? "" : name, INTRO, code, TERMS, WHATSAPP);
    // The subject comes from subject(code), so the subject and both bodies always show the same
    // code.
    return new MailMessage(email, subject(code), html, text);
  }
}
