/*
 * Builds the tenant's audit workbook as XLSX bytes. It reads the branding, creates one shared set
 * of styles for the workbook, lets AuditSheetsWriter fill the sheets, then writes the workbook
 * out. The package-private static helpers lay out each sheet: title on row 0, the business block
 * on rows 1 to 4 with row 5 left blank, then a column header and styled cells. Cell styles belong
 * to a workbook, so SheetStyles is built per workbook and passed down, and the writers reuse its
 * few styles instead of making one per cell.
 */
package com.jaltanex.ember.export.service;

import com.jaltanex.ember.settings.model.SettingsPayload.BrandingSettings;
import com.jaltanex.ember.settings.service.SettingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tenant's audit workbook (payments, shifts, registers, voids, refunds) and the sheet helpers its
 * writers share: a title row, the business header block, the column header and styled cells.
 */
@Service
@RequiredArgsConstructor
public class ExportService {

    /**
     * Text used in the header block. The cells themselves use the Excel pattern "dd/mm/yyyy hh:mm"
     * in RowStyles.
     */
    private static final DateTimeFormatter PERIOD = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final AuditSheetsWriter auditSheetsWriter;
    private final SettingService settingService;

    /** The XLSX bytes of the audit sheets for the period. */
    @Transactional(readOnly = true)
    public byte[] export(UUID tenantId, LocalDateTime from, LocalDateTime to) {
        // The header block accepts a null branding and writes empty cells for it.
        BrandingSettings branding = settingService.getSettings(tenantId).getPayload().getBranding();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Styles are created before the sheets are written, because every helper takes styles
            // from SheetStyles.
            auditSheetsWriter.write(workbook, tenantId, from, to, branding, SheetStyles.of(workbook));
            // The workbook must be fully written before the bytes are taken, or the array would be
            // incomplete.
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // IOException is wrapped as unchecked, so export declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    static void textCell(Row row, int col, String value, CellStyle style) {
        Cell cell = row.createCell(col);
        cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    /**
     * The value is a double, so callers convert money before writing, and the style's format
     * controls how it looks.
     */
    static void numericCell(Row row, int col, double value, CellStyle style) {
        Cell cell = row.createCell(col);
        cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    /** The sheet title on row 0, spread over the columns up to lastCol. */
    static void writeTitleRow(Sheet sheet, String title, CellStyle style, int lastCol) {
        textCell(sheet.createRow(0), 0, title, style);
        // A single-column title gets no merge, because POI refuses a merged region of one cell.
        if (lastCol > 0) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, lastCol));
        }
    }

    /** Business name, RUC and the period under the title; returns the next free row (one left blank). */
    static int writeBusinessHeaderBlock(Sheet sheet, BrandingSettings branding, LocalDateTime from,
                                        LocalDateTime to, CellStyle label, CellStyle value) {
        // Trace: the rows filled are 1 (Negocio), 2 (RUC), 3 (Desde) and 4 (Hasta). labelled
        // returns 5, and the method returns 6, leaving row 5 blank.
        int row = 1;
        row = labelled(sheet, row, "Negocio", branding == null ? null : branding.getBusinessName(), label, value);
        row = labelled(sheet, row, "RUC", branding == null ? null : branding.getRuc(), label, value);
        row = labelled(sheet, row, "Desde", from == null ? null : PERIOD.format(from), label, value);
        row = labelled(sheet, row, "Hasta", to == null ? null : PERIOD.format(to), label, value);
        return row + 1;
    }

    /**
     * Header cells go in columns 0 to columns.length - 1 of the given row.
     */
    static void writeColumnHeaderRow(Sheet sheet, int rowIndex, CellStyle style, String... columns) {
        Row row = sheet.createRow(rowIndex);
        for (int col = 0; col < columns.length; col++) {
            textCell(row, col, columns[col], style);
        }
    }

    private static int labelled(Sheet sheet, int rowIndex, String label, String value,
                                CellStyle labelStyle, CellStyle valueStyle) {
        Row row = sheet.createRow(rowIndex);
        textCell(row, 0, label, labelStyle);
        // A null value still creates the cell, as an empty string in the value style.
        textCell(row, 1, value == null ? "" : value, valueStyle);
        return rowIndex + 1;
    }

    /** The styles of one workbook; data rows alternate between bandA and bandB. */
    record SheetStyles(CellStyle title, CellStyle label, CellStyle value, CellStyle columnHeader,
                       RowStyles bandA, RowStyles bandB) {

        /**
         * A workbook gets 12 styles in total: 4 here and 4 for each of the two bands. It gets 3
         * fonts.
         */
        static SheetStyles of(XSSFWorkbook workbook) {
            CellStyle title = workbook.createCellStyle();
            title.setFont(font(workbook, true, (short) 14));
            CellStyle label = workbook.createCellStyle();
            label.setFont(font(workbook, true, (short) 11));
            CellStyle value = workbook.createCellStyle();
            CellStyle header = workbook.createCellStyle();
            header.setFont(font(workbook, true, (short) 11));
            header.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            // The fill colour shows only with a fill pattern set, hence SOLID_FOREGROUND.
            header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            header.setBorderBottom(BorderStyle.THIN);
            // bandA has no fill and bandB is light blue, so alternating rows are striped.
            return new SheetStyles(title, label, value, header,
                    RowStyles.of(workbook, null), RowStyles.of(workbook, IndexedColors.LIGHT_CORNFLOWER_BLUE));
        }

        private static XSSFFont font(XSSFWorkbook workbook, boolean bold, short points) {
            XSSFFont font = workbook.createFont();
            font.setBold(bold);
            font.setFontHeightInPoints(points);
            return font;
        }
    }

    /** Cell styles of one band: text, whole counts, money and date-times. */
    record RowStyles(CellStyle text, CellStyle count, CellStyle money, CellStyle date) {

        /**
         * Formats are: count "0", e.g. 3; money "#,##0.00", so 1234.5 shows as 1,234.50; and date
         * for cells holding date values.
         */
        static RowStyles of(XSSFWorkbook workbook, IndexedColors fill) {
            return new RowStyles(style(workbook, fill, null), style(workbook, fill, "0"),
                    style(workbook, fill, "#,##0.00"), style(workbook, fill, "dd/mm/yyyy hh:mm"));
        }

        private static CellStyle style(XSSFWorkbook workbook, IndexedColors fill, String format) {
            CellStyle style = workbook.createCellStyle();
            if (fill != null) {
                style.setFillForegroundColor(fill.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (format != null) {
                // getFormat returns the index of the format in the workbook's table and adds the
                // format there first if it is new.
                style.setDataFormat(workbook.createDataFormat().getFormat(format));
            }
            return style;
        }
    }
}
