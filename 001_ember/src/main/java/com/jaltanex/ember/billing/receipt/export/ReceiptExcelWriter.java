/*
 * Builds an XLSX workbook in memory from a list of receipts and returns its bytes. A single sheet
 * gets a bold header row from HEADERS, then one row per receipt in list order, filled left to
 * right with a running column index. The number helper writes amounts as numeric cells and hands
 * back the next column, and dateTime renders instants as Managua local time. Plan, period, date
 * and payment-method labels are reused from ReceiptHtml. Column widths are sized once all rows
 * exist.
 */
package com.jaltanex.ember.billing.receipt.export;

import com.jaltanex.ember.billing.receipt.email.ReceiptHtml;
import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.restaurant.model.DeploymentMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * Genera el XLSX de recibos. Una hoja "Recibos" con una fila por
 * recibo. Los recibos anulados se incluyen marcados.
 */
@Component
public class ReceiptExcelWriter {

  /** Columnas del export. */
  static final String[] HEADERS = {
      "Recibo",
      "Emitido",
      "Restaurante",
      "Plan",
      "Modalidad",
      "Período",
      "Inicio",
      "Fin",
      "Precio lista (US$)",
      "Descuento (US$)",
      "Total (US$)",
      "Moneda",
      "Tipo de cambio",
      "Total (C$)",
      "Método",
      "Referencia",
      "Enviado por correo",
      "Estado",
      "Motivo de anulación"
  };

  /**
   * Timestamps are shown in this zone's local time, so an instant at 18:30 UTC appears as 12:30
   * under the UTC-6 offset.
   */
  private static final ZoneId MANAGUA = ZoneId.of("America/Managua");
  private static final DateTimeFormatter DATE_TIME =
      DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(MANAGUA);

  /**
   * An empty list yields a header-only workbook, and any IOException from writing is rethrown
   * unchecked.
   */
  public byte[] write(List<SubscriptionReceipt> receipts) {
    try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      var sheet = wb.createSheet("Recibos");

      var bold = wb.createCellStyle();
      var font = wb.createFont();
      font.setBold(true);
      bold.setFont(font);
      var money = wb.createCellStyle();
      money.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));

      var header = sheet.createRow(0);
      for (int i = 0; i < HEADERS.length; i++) {
        header.createCell(i).setCellValue(HEADERS[i]);
        header.getCell(i).setCellStyle(bold);
      }

      // Data starts at row 1 because row 0 holds the headers.
      int rowIndex = 1;
      for (SubscriptionReceipt r : receipts) {
        var row = sheet.createRow(rowIndex++);
        // Cells are written in HEADERS order, so adding or moving a column means changing both
        // places together.
        int c = 0;
        row.createCell(c++).setCellValue(r.getCode());
        row.createCell(c++).setCellValue(dateTime(r.getIssuedAt()));
        row.createCell(c++).setCellValue(r.getRestaurantName());
        row.createCell(c++).setCellValue(ReceiptHtml.plan(r.getPlan()));
        row.createCell(c++).setCellValue(
            r.getDeploymentMode() == DeploymentMode.HUB ? "Ember Local" : "Nube");
        row.createCell(c++).setCellValue(ReceiptHtml.period(r.getBillingPeriod()));
        row.createCell(c++).setCellValue(ReceiptHtml.date(r.getPeriodStart()));
        row.createCell(c++).setCellValue(ReceiptHtml.date(r.getPeriodEnd()));
        c = number(row, c, r.getListPriceUsd(), money);
        c = number(row, c, r.getDiscountUsd(), money);
        c = number(row, c, r.getAmountUsd(), money);
        row.createCell(c++).setCellValue(r.getCurrency().name());
        // For USD receipts the exchange rate and the córdoba total are left blank, even if the
        // receipt carries values for them.
        boolean nio = r.getCurrency() == ReceiptCurrency.NIO;
        // The exchange rate gets no money style, so it keeps every decimal of its double value
        // instead of rounding to two places.
        c = number(row, c, nio ? r.getExchangeRate() : null, null);
        c = number(row, c, nio ? r.getAmountNio() : null, money);
        row.createCell(c++).setCellValue(ReceiptHtml.method(r.getPaymentMethod()));
        row.createCell(c++).setCellValue(r.getPaymentReference());
        // Receipts never emailed get an empty cell here.
        row.createCell(c++).setCellValue(dateTime(r.getEmailedAt()));
        row.createCell(c++).setCellValue(r.isVoided() ? "Anulado" : "Emitido");
        row.createCell(c).setCellValue(r.getVoidReason() == null ? "" : r.getVoidReason());
      }

      // Auto-sizing runs last because it measures the content already present in each column.
      for (int i = 0; i < HEADERS.length; i++) {
        sheet.autoSizeColumn(i);
      }
      wb.write(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Celda numérica; vacía cuando el valor es null. */
  private static int number(Row row, int column, BigDecimal value, CellStyle style) {
    if (value == null) {
      row.createCell(column).setBlank();
    } else {
      // The cell holds a double, so BigDecimal digits beyond double precision are lost.
      row.createCell(column).setCellValue(value.doubleValue());
      if (style != null) {
        row.getCell(column).setCellStyle(style);
      }
    }
    // Returning the next column lets the caller keep its running index in step.
    return column + 1;
  }

  private static String dateTime(Instant instant) {
    return instant == null ? "" : DATE_TIME.format(instant);
  }
}
