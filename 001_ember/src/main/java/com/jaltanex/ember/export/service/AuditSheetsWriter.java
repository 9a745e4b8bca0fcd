/*
 * Builds the five audit worksheets of a spreadsheet export (payments, closed cash shifts, counter
 * register sessions, voided bills and refunds) for one tenant and time window. `write` runs every
 * repository query up front, then gathers the shift numbers, register slots and user names that
 * the rows need into id-keyed maps, with one batched query each. It then hands the lists and maps
 * to one writer per sheet. Each writer opens a `SheetCursor`, which writes the title, business
 * header and column headers and then hands out banded data rows. Each writer calls `finish` last
 * so column widths fit the written content.
 */
package com.jaltanex.ember.export.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.billing.repository.RefundRepository;
import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.CashShiftStatus;
import com.jaltanex.ember.cashregister.model.RegisterSession;
import com.jaltanex.ember.cashregister.repository.CashShiftRepository;
import com.jaltanex.ember.cashregister.repository.RegisterSessionRepository;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.settings.model.SettingsPayload.BrandingSettings;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * Writes the five audit sheets of the export: payments, cash-register shifts, counter registers, voided bills,
 * and refunds.
 */
@Component
@AllArgsConstructor
class AuditSheetsWriter {

    /**
     * Repositories used only inside `write`; the per-sheet writers receive ready-made lists and
     * maps and never query.
     */
    private final BillRepository billRepository;
    private final PaymentRepository paymentRepository;
    private final RefundRepository refundRepository;
    private final CashShiftRepository cashShiftRepository;
    private final RegisterSessionRepository registerSessionRepository;
    private final UserRepository userRepository;

    /** Writes the five audit sheets for the given period. */
    void write(final XSSFWorkbook workbook, final UUID tenantId, final LocalDateTime from, final LocalDateTime to,
            final BrandingSettings branding, final ExportService.SheetStyles styles) {
        // Payments come from the paid and voided bills created in the period.
        final List<Bill> bills = billRepository.findByTenantIdAndCreatedAtBetweenAndStatusIn(tenantId, from, to,
                List.of(BillStatus.PAID, BillStatus.VOIDED));
        // When no bills match, the payment query is skipped and an empty list is used; likewise
        // the refund lookup below is skipped when there are no payments.
        final List<Payment> payments = bills.isEmpty() ? List.of()
                : paymentRepository.findByBillIdIn(bills.stream().map(Bill::getId).toList());
        // These refunds are looked up by payment id and feed only the per-payment refunded total
        // on the payments sheet. The refunds sheet uses the separate period query further down.
        final List<Refund> paymentRefunds = payments.isEmpty() ? List.of()
                : refundRepository.findByPaymentIdIn(payments.stream().map(Payment::getId).toList());
        // Shifts are sorted by closing time in memory. This order drives the row order of the
        // shifts sheet and, through the flattening below, the registers sheet.
        final List<CashShift> shifts = cashShiftRepository
                .findByTenantIdAndStatusAndClosedAtBetween(tenantId, CashShiftStatus.CLOSED, from, to)
                .stream().sorted(Comparator.comparing(CashShift::getClosedAt)).toList();
        // Sorting by slot then id happens before grouping, and `groupingBy` keeps encounter order
        // within each list. So each shift's sessions come out ordered by slot, for example slot 1
        // before slot 2.
        final Map<Long, List<RegisterSession>> registersByShift = shifts.isEmpty() ? Map.of()
                : registerSessionRepository.findByCashShiftIdIn(
                        shifts.stream().map(CashShift::getId).toList()).stream()
                .sorted(Comparator.comparingInt(RegisterSession::getSlot)
                        .thenComparing(RegisterSession::getId))
                .collect(Collectors.groupingBy(RegisterSession::getCashShiftId));
        // Flattens the sessions shift by shift in closing order, so registers are listed per shift
        // and by slot within a shift. A shift with no sessions contributes no rows.
        final List<RegisterSession> registers = shifts.stream()
                .flatMap(shift -> registersByShift.getOrDefault(shift.getId(), List.of()).stream()).toList();
        // Voided bills and period refunds are written in the order the repository returns them;
        // unlike payments they are not re-sorted here.
        final List<Bill> voided = billRepository.findVoidedBetween(tenantId, from, to);
        final List<Refund> refunds = refundRepository.findRefundsBetween(tenantId, from, to);

        // Batch the shift-number, register-slot and user-name lookups into id-keyed maps, one query each.
        final Map<Long, Integer> shiftNumbers = byId(payments.stream().map(Payment::getCashShiftId),
                cashShiftRepository::findAllById, CashShift::getId, CashShift::getShiftNumber);
        // Payments may reference shifts outside the closed-in-period set, so the map starts from
        // the payments' shift ids. The period's shifts are then added so that every register row
        // can find its shift number. This `put` works because `byId` always returns a mutable
        // `HashMap`.
        shifts.forEach(shift -> shiftNumbers.put(shift.getId(), shift.getShiftNumber()));
        // Only register sessions referenced by payments are resolved here; the registers sheet
        // reads slots straight from its sessions.
        final Map<Long, Integer> registerSlots = byId(payments.stream().map(Payment::getRegisterSessionId),
                registerSessionRepository::findAllById, RegisterSession::getId, RegisterSession::getSlot);
        // Collects every user id that any of the five sheets displays into one query. Nulls, such
        // as a shift that was never closed by anyone, are dropped inside `byId`.
        final Map<String, String> names = byId(Stream.of(
                payments.stream().map(Payment::getProcessedBy),
                shifts.stream().flatMap(s -> Stream.of(s.getOpenedBy(), s.getClosedBy())),
                registers.stream().map(AuditSheetsWriter::operatorOf),
                voided.stream().map(Bill::getVoidedBy),
                refunds.stream().map(Refund::getRefundedBy)).flatMap(Function.identity()),
                userRepository::findAllById, User::getId, User::getName);

        // Each writer creates its sheet with `createSheet`, so the tabs appear in this call order
        // after any sheets already in the workbook.
        writePayments(workbook, branding, from, to, styles, payments, paymentRefunds, shiftNumbers, registerSlots, names);
        writeShifts(workbook, branding, from, to, styles, shifts, names);
        writeRegisters(workbook, branding, from, to, styles, registers, shiftNumbers, names);
        writeVoids(workbook, branding, from, to, styles, voided, names);
        writeRefunds(workbook, branding, from, to, styles, refunds, names);
    }

    /**
     * Writes one row per payment, oldest first, with its bill label, amounts, refunded total,
     * cashier, shift number and register.
     */
    private void writePayments(final XSSFWorkbook workbook, final BrandingSettings branding, final LocalDateTime from,
            final LocalDateTime to, final ExportService.SheetStyles styles, final List<Payment> payments,
            final List<Refund> paymentRefunds, final Map<Long, Integer> shiftNumbers,
            final Map<Long, Integer> registerSlots, final Map<String, String> names) {
        // Sums refunds per payment id. For example, refunds of 30.00 and 20.00 on payment 7 give
        // 50.00. Payments with no refund get 0 from the `getOrDefault` below.
        final Map<Long, BigDecimal> refundedByPayment = paymentRefunds.stream()
                .collect(Collectors.groupingBy(refund -> refund.getPayment().getId(),
                        Collectors.reducing(BigDecimal.ZERO, Refund::getAmount, BigDecimal::add)));
        // Ten column headers, so the cursor's last column is 9.
        final SheetCursor sheet = new SheetCursor(workbook, "Pagos", "Pagos", branding, from, to, styles,
                "Cuenta", "Fecha", "Comensal", "Monto", "Método", "Estado", "Reembolsado", "Cobró", "Turno #", "Caja");
        // Payments arrive in repository order across many bills, so they are re-sorted by creation
        // time here.
        for (final Payment p : payments.stream().sorted(Comparator.comparing(Payment::getCreatedAt)).toList()) {
            // `styles()` must be read before `nextRow()`, because `nextRow` increments the
            // data-row count. Swapping the two would give the first row the second band.
            final ExportService.RowStyles s = sheet.styles();
            final Row row = sheet.nextRow();
            ExportService.textCell(row, 0, billLabel(p.getBill()), s.text());
            date(row, 1, p.getCreatedAt(), s);
            ExportService.textCell(row, 2, blank(p.getParticipantName()), s.text());
            money(row, 3, p.getAmount(), s);
            ExportService.textCell(row, 4, methodLabel(p.getMethod()), s.text());
            // Any status other than CONFIRMED is shown as pending.
            ExportService.textCell(row, 5,
                    p.getStatus() == PaymentStatus.CONFIRMED ? "Confirmado" : "Pendiente", s.text());
            money(row, 6, refundedByPayment.getOrDefault(p.getId(), BigDecimal.ZERO), s);
            ExportService.textCell(row, 7, nameOf(names, p.getProcessedBy()), s.text());
            // The shift column stays empty when the payment has no shift or the shift could not be
            // resolved.
            final Integer shiftNumber = p.getCashShiftId() == null ? null : shiftNumbers.get(p.getCashShiftId());
            if (shiftNumber != null) {
                ExportService.numericCell(row, 8, shiftNumber, s.count());
            }
            // Register slot when known; otherwise "Principal" for cash and blank for digital.
            if (p.getRegisterSessionId() != null && registerSlots.containsKey(p.getRegisterSessionId())) {
                // A slot of 2, for example, is written as "Caja 2".
                ExportService.textCell(row, 9, "Caja " + registerSlots.get(p.getRegisterSessionId()), s.text());
            } else if (p.getMethod() == PaymentMethod.PHYSICAL) {
                // Non-cash payments without a resolved register leave this column empty.
                ExportService.textCell(row, 9, "Principal", s.text());
            }
        }
        // Runs after all rows so that auto-sizing measures the written content.
        sheet.finish();
    }

    /**
     * Writes one row per closed shift in closing order. Any null money or date value leaves its
     * cell empty rather than zero.
     */
    private void writeShifts(final XSSFWorkbook workbook, final BrandingSettings branding, final LocalDateTime from,
            final LocalDateTime to, final ExportService.SheetStyles styles, final List<CashShift> shifts,
            final Map<String, String> names) {
        final SheetCursor sheet = new SheetCursor(workbook, "Turnos", "Turnos de caja", branding, from, to, styles,
                "Turno #", "Abrió", "Apertura", "Cerró", "Cierre", "Fondo inicial", "Ventas efectivo",
                "Ventas digitales", "Entradas", "Salidas", "Esperado", "Contado", "Diferencia",
                "Diferencia consolidada", "Notas");
        for (final CashShift shift : shifts) {
            final ExportService.RowStyles s = sheet.styles();
            final Row row = sheet.nextRow();
            ExportService.numericCell(row, 0, shift.getShiftNumber(), s.count());
            ExportService.textCell(row, 1, nameOf(names, shift.getOpenedBy()), s.text());
            date(row, 2, shift.getOpenedAt(), s);
            ExportService.textCell(row, 3, nameOf(names, shift.getClosedBy()), s.text());
            date(row, 4, shift.getClosedAt(), s);
            money(row, 5, shift.getOpeningFloat(), s);
            money(row, 6, shift.getTotalCashSales(), s);
            money(row, 7, shift.getTotalDigitalSales(), s);
            money(row, 8, shift.getTotalCashIn(), s);
            money(row, 9, shift.getTotalCashOut(), s);
            money(row, 10, shift.getExpectedCash(), s);
            money(row, 11, shift.getCountedCash(), s);
            money(row, 12, shift.getVariance(), s);
            money(row, 13, shift.getConsolidatedVariance(), s);
            ExportService.textCell(row, 14, blank(shift.getCloseNotes()), s.text());
        }
        sheet.finish();
    }

    /**
     * Writes one row per register session, grouped by shift and ordered by slot as prepared in
     * `write`.
     */
    private void writeRegisters(final XSSFWorkbook workbook, final BrandingSettings branding, final LocalDateTime from,
            final LocalDateTime to, final ExportService.SheetStyles styles, final List<RegisterSession> registers,
            final Map<Long, Integer> shiftNumbers, final Map<String, String> names) {
        final SheetCursor sheet = new SheetCursor(workbook, "Cajas", "Cajas de mostrador", branding, from, to, styles,
                "Turno #", "Caja", "Operador", "Apertura", "Cierre", "Fondo", "Ventas efectivo",
                "Entradas", "Salidas", "Esperado", "Contado", "Diferencia", "Cierre forzado");
        for (final RegisterSession register : registers) {
            final ExportService.RowStyles s = sheet.styles();
            final Row row = sheet.nextRow();
            // Every session here belongs to a period shift, and those shifts were all added to
            // `shiftNumbers` in `write`, so the check only skips shifts whose number is null.
            final Integer shiftNumber = shiftNumbers.get(register.getCashShiftId());
            if (shiftNumber != null) {
                ExportService.numericCell(row, 0, shiftNumber, s.count());
            }
            ExportService.textCell(row, 1, "Caja " + register.getSlot(), s.text());
            // Uses the same fallback as the name lookup in `write`, so the operator shown is
            // always one whose name was fetched.
            ExportService.textCell(row, 2, nameOf(names, operatorOf(register)), s.text());
            date(row, 3, register.getOpenedAt(), s);
            date(row, 4, register.getClosedAt(), s);
            money(row, 5, register.getOpeningFloat(), s);
            money(row, 6, register.getTotalCashSales(), s);
            money(row, 7, register.getTotalCashIn(), s);
            money(row, 8, register.getTotalCashOut(), s);
            money(row, 9, register.getExpectedCash(), s);
            money(row, 10, register.getCountedCash(), s);
            money(row, 11, register.getVariance(), s);
            // The force-closed flag is written as a Sí/No text rather than a boolean cell.
            ExportService.textCell(row, 12, register.isForceClosed() ? "Sí" : "No", s.text());
        }
        sheet.finish();
    }

    /**
     * Writes one row per voided bill with its void time, total, reason and the user who voided it.
     */
    private void writeVoids(final XSSFWorkbook workbook, final BrandingSettings branding, final LocalDateTime from,
            final LocalDateTime to, final ExportService.SheetStyles styles, final List<Bill> voided,
            final Map<String, String> names) {
        final SheetCursor sheet = new SheetCursor(workbook, "Anulaciones", "Cuentas anuladas", branding, from, to, styles,
                "Cuenta", "Fecha de anulación", "Total", "Motivo", "Anuló");
        for (final Bill bill : voided) {
            final ExportService.RowStyles s = sheet.styles();
            final Row row = sheet.nextRow();
            ExportService.textCell(row, 0, billLabel(bill), s.text());
            date(row, 1, bill.getVoidedAt(), s);
            money(row, 2, bill.getTotal(), s);
            ExportService.textCell(row, 3, blank(bill.getVoidReason()), s.text());
            ExportService.textCell(row, 4, nameOf(names, bill.getVoidedBy()), s.text());
        }
        sheet.finish();
    }

    /**
     * Writes one row per refund in the period. Bill, diner name and method are read through the
     * refund's payment.
     */
    private void writeRefunds(final XSSFWorkbook workbook, final BrandingSettings branding, final LocalDateTime from,
            final LocalDateTime to, final ExportService.SheetStyles styles, final List<Refund> refunds,
            final Map<String, String> names) {
        final SheetCursor sheet = new SheetCursor(workbook, "Reembolsos", "Reembolsos", branding, from, to, styles,
                "Fecha", "Cuenta", "Comensal", "Monto", "Motivo", "Reembolsó", "Método del pago", "Nota de crédito");
        for (final Refund refund : refunds) {
            final ExportService.RowStyles s = sheet.styles();
            final Row row = sheet.nextRow();
            final Payment payment = refund.getPayment();
            date(row, 0, refund.getCreatedAt(), s);
            ExportService.textCell(row, 1, billLabel(payment.getBill()), s.text());
            ExportService.textCell(row, 2, blank(payment.getParticipantName()), s.text());
            money(row, 3, refund.getAmount(), s);
            ExportService.textCell(row, 4, blank(refund.getReason()), s.text());
            ExportService.textCell(row, 5, nameOf(names, refund.getRefundedBy()), s.text());
            ExportService.textCell(row, 6, methodLabel(payment.getMethod()), s.text());
            ExportService.textCell(row, 7, blank(refund.getCreditNoteCode()), s.text());
        }
        sheet.finish();
    }

    /**
     * Batches a lookup: resolves the distinct, non-null ids in the stream with one query and maps each entity to
     * {@code id → value}. When no ids remain, returns an empty map without querying.
     */
    private static <K, E, V> Map<K, V> byId(final Stream<K> ids, final Function<List<K>, List<E>> lookup,
            final Function<E, K> idOf, final Function<E, V> value) {
        // Nulls are removed and duplicates collapsed, so the lookup receives each id once; for
        // example, ids [a, null, a, b] become [a, b].
        final List<K> distinct = ids.filter(Objects::nonNull).distinct().toList();
        if (distinct.isEmpty()) {
            // A new mutable map is returned even when empty, because `write` adds entries to the
            // shift-number map afterwards.
            return new HashMap<>();
        }
        // On duplicate ids the first entity wins. Ids the lookup does not return are simply
        // absent, and callers then leave the cell empty or use "".
        return lookup.apply(distinct).stream().collect(Collectors.toMap(idOf, value, (a, b) -> a, HashMap::new));
    }

    /** The operator of a register session: the operator who ran it, else the assigned operator. */
    private static String operatorOf(final RegisterSession register) {
        // Returns null when both ids are null; `nameOf` then writes an empty name.
        return register.getOperatorId() != null ? register.getOperatorId() : register.getAssignedOperatorId();
    }

    /** A bill's code, or {@code "#id"} when it has none. */
    private static String billLabel(final Bill bill) {
        // A bill with id 42 and no code is labelled "#42".
        return bill.getBillCode() != null ? bill.getBillCode() : "#" + bill.getId();
    }

    /** The payment-method label — {@code PHYSICAL} is cash, everything else is digital. */
    private static String methodLabel(final PaymentMethod method) {
        return method == PaymentMethod.PHYSICAL ? "Efectivo" : "Digital";
    }

    /** Name for a user id from a pre-fetched id → name map ({@code ""} when the id is missing or unmapped). */
    private static String nameOf(final Map<String, String> names, final String userId) {
        return userId == null ? "" : names.getOrDefault(userId, "");
    }

    /**
     * Turns null text into "" so the text cell is still created with the row's band style.
     */
    private static String blank(final String value) {
        return value == null ? "" : value;
    }

    /**
     * A null amount creates no cell, leaving it blank instead of showing 0. The value is converted
     * to double so the cell is numeric.
     */
    private static void money(final Row row, final int col, final BigDecimal value, final ExportService.RowStyles s) {
        if (value != null) {
            ExportService.numericCell(row, col, value.doubleValue(), s.money());
        }
    }

    /**
     * POI stores the `LocalDateTime` as a spreadsheet date number; the band's date style controls
     * how it is displayed. A null value leaves no cell.
     */
    private static void date(final Row row, final int col, final LocalDateTime value, final ExportService.RowStyles s) {
        if (value != null) {
            final Cell cell = row.createCell(col);
            cell.setCellValue(value);
            cell.setCellStyle(s.date());
        }
    }

    /**
     * Per-sheet writer state. The constructor writes the title, the business header block and the
     * column headers. `styles`/`nextRow` then produce banded data rows, and `finish` sizes the
     * columns.
     */
    private static final class SheetCursor {
        private final Sheet sheet;
        private final ExportService.SheetStyles styles;
        private final int lastColumn;
        /**
         * Index of the next row to create; it advances with every header and data row.
         */
        private int rowIndex;
        /**
         * Counts only data rows, so banding does not depend on how many header rows precede the
         * data.
         */
        private int dataRows;

        SheetCursor(final XSSFWorkbook workbook, final String name, final String title, final BrandingSettings branding,
                final LocalDateTime from, final LocalDateTime to, final ExportService.SheetStyles styles, final String... columns) {
            this.sheet = workbook.createSheet(name);
            this.styles = styles;
            // Zero-based index of the last column. It sets how wide the title row spans and how
            // many columns `finish` resizes.
            this.lastColumn = columns.length - 1;
            ExportService.writeTitleRow(sheet, title, styles.title(), lastColumn);
            // The header block returns the first free row after it, which becomes the
            // column-header row.
            this.rowIndex = ExportService.writeBusinessHeaderBlock(sheet, branding, from, to,
                    styles.label(), styles.value());
            // Post-increment leaves `rowIndex` on the row just below the column headers, where the
            // first data row goes.
            ExportService.writeColumnHeaderRow(sheet, rowIndex++, styles.columnHeader(), columns);
        }

        ExportService.RowStyles styles() {
            // Zebra banding, rooted in the data-row count so it restarts at the first data row of every sheet.
            return dataRows % 2 == 0 ? styles.bandA() : styles.bandB();
        }

        /**
         * Incrementing here flips the band for the next `styles()` call: rows 1, 3, 5 get band A
         * and rows 2, 4 get band B.
         */
        Row nextRow() {
            dataRows++;
            return sheet.createRow(rowIndex++);
        }

        void finish() {
            // Auto-size each column, then add fixed padding up to the widest column a sheet takes.
            for (int col = 0; col <= lastColumn; col++) {
                // `autoSizeColumn` measures only the cells present now, which is why `finish` must
                // run after every row is written.
                sheet.autoSizeColumn(col);
                // 640 is in the sheet's width units of 1/256 of a character, so it adds about 2.5
                // characters of padding to each column; 255 characters is the sheet's limit.
                sheet.setColumnWidth(col, Math.min(sheet.getColumnWidth(col) + 640, 255 * 256));
            }
        }
    }
}
