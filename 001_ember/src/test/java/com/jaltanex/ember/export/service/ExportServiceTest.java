/*
 * Integration tests of ExportService.export, which turns one tenant's billing and cash records for
 * a period into an .xlsx workbook returned as bytes. The first test seeds a closed shift with one
 * register, a paid bill with a payment and a partial refund, a voided bill, an open bill and an
 * older paid bill. It then reads each sheet back through Apache POI and checks the exact text of
 * its data rows. The second test checks that a very long void reason still exports in full.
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
import com.jaltanex.ember.cashregister.model.RegisterSessionStatus;
import com.jaltanex.ember.cashregister.repository.CashShiftRepository;
import com.jaltanex.ember.cashregister.repository.RegisterSessionRepository;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/** The audit workbook: its five sheets and their rows for a tenant and a period. */
class ExportServiceTest extends IntegrationTest {

    @Autowired ExportService exportService;
    @Autowired BillRepository bills;
    @Autowired PaymentRepository payments;
    @Autowired RefundRepository refunds;
    @Autowired CashShiftRepository shifts;
    @Autowired RegisterSessionRepository registers;

    /**
     * The time of the seeded bills and payments; each export window is centred on it.
     */
    static final LocalDateTime NOON = LocalDateTime.of(2026, 3, 10, 12, 0);

    /** The data rows of a sheet (below the title, the business block and the column header), as text. */
    static List<List<String>> rows(XSSFWorkbook workbook, String name) {
        Sheet sheet = workbook.getSheet(name);
        DataFormatter formatter = new DataFormatter();
        List<List<String>> rows = new ArrayList<>();
        // POI rows are zero-based, so the loop reads from the eighth row to the last.
        for (int r = 7; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            // getLastCellNum is one past the last cell index, so every column up to it is read,
            // and a null cell becomes "" so empty columns keep their place.
            rows.add(IntStream.range(0, row.getLastCellNum())
                    .mapToObj(c -> row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c))).toList());
        }
        return rows;
    }

    /**
     * Every seeded bill has the same total of 115.00 and a random session id.
     */
    Bill bill(UUID tenant, String code, BillStatus status, LocalDateTime createdAt) {
        return bills.save(Bill.builder().tenantId(tenant).sessionId(UUID.randomUUID().toString()).status(status)
                .billCode(code).total(new BigDecimal("115.00")).createdAt(createdAt).build());
    }

    @Test
    void writesTheFiveAuditSheetsWithThePeriodsRows() throws Exception {
        Restaurant restaurant = restaurant(RestaurantPlan.PRO);
        UUID tenant = restaurant.getId();
        User cashier = user(restaurant, Role.WAITER);
        User admin = user(restaurant, Role.ADMIN);
        // The saves run with the tenant set in TenantContextHolder. The finally clears it, so
        // export below runs with no tenant context and gets the tenant only as its argument.
        TenantContextHolder.setTenantId(tenant);
        try {
            // Shift number 4 closes four hours after NOON, inside the window, with a variance of
            // -2.5 that the sheet prints as -2.50.
            CashShift shift = shifts.save(CashShift.builder().tenantId(tenant).shiftNumber(4)
                    .status(CashShiftStatus.CLOSED).openedBy(admin.getId()).closedAt(NOON.plusHours(4))
                    .variance(new BigDecimal("-2.5")).build());
            // Slot 2 shows up as "Caja 2" in the Pagos and Cajas rows.
            RegisterSession register = registers.save(RegisterSession.builder().tenantId(tenant)
                    .cashShiftId(shift.getId()).slot(2).status(RegisterSessionStatus.CLOSED).operatorId(cashier.getId())
                    .build());
            Bill paid = bill(tenant, "FAC-000011", BillStatus.PAID, NOON);
            Payment payment = payments.save(Payment.builder().bill(paid).participantName("Ana")
                    .amount(new BigDecimal("115.00")).method(PaymentMethod.PHYSICAL).status(PaymentStatus.CONFIRMED)
                    .processedBy(cashier.getId()).cashShiftId(shift.getId()).registerSessionId(register.getId())
                    .createdAt(NOON).build());
            // A 15.00 refund one hour after the 115.00 payment, and its amount also appears in the
            // payment's row.
            refunds.save(Refund.builder().payment(payment).amount(new BigDecimal("15.00")).reason("frío")
                    .refundedBy(admin.getId()).creditNoteCode("FAC-NC-000003").createdAt(NOON.plusHours(1)).build());
            Bill voided = bill(tenant, "FAC-000012", BillStatus.VOIDED, NOON);
            voided.setVoidedAt(NOON.plusHours(2));
            voided.setVoidedBy(admin.getId());
            voided.setVoidReason("error de mesa");
            bills.save(voided);
            // An open bill inside the window has no payment and no void, and it appears on no
            // sheet.
            bill(tenant, "FAC-000013", BillStatus.OPEN, NOON);
            // Paid two days before NOON, outside the window, so it is left out.
            bill(tenant, "FAC-000010", BillStatus.PAID, NOON.minusDays(2));
        } finally {
            TenantContextHolder.clear();
        }

        // A 24-hour window centred on NOON.
        byte[] xlsx = exportService.export(tenant, NOON.minusHours(12), NOON.plusHours(12));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertThat(IntStream.range(0, workbook.getNumberOfSheets()).mapToObj(workbook::getSheetName))
                    .containsExactly("Pagos", "Turnos", "Cajas", "Anulaciones", "Reembolsos");
            assertThat(rows(workbook, "Turnos")).hasSize(1);
            // PHYSICAL prints as "Efectivo" and CONFIRMED as "Confirmado". The 15.00 is the
            // refunded amount, followed by the cashier, the shift number and the register.
            assertThat(rows(workbook, "Pagos")).containsExactly(List.of("FAC-000011", "10/03/2026 12:00", "Ana",
                    "115.00", "Efectivo", "Confirmado", "15.00", cashier.getName(), "4", "Caja 2"));
            assertThat(rows(workbook, "Turnos").get(0)).startsWith("4", admin.getName()).contains("-2.50");
            // Fields the register never had set come out as empty cells, and the last column reads
            // "No".
            assertThat(rows(workbook, "Cajas")).singleElement().isEqualTo(List.of("4", "Caja 2", cashier.getName(),
                    "", "", "", "", "", "", "", "", "", "No"));
            // The void time is voidedAt, two hours after NOON, not the bill's creation time.
            assertThat(rows(workbook, "Anulaciones")).containsExactly(List.of("FAC-000012", "10/03/2026 14:00",
                    "115.00", "error de mesa", admin.getName()));
            // The refund row takes the participant and the method from its payment.
            assertThat(rows(workbook, "Reembolsos")).containsExactly(List.of("10/03/2026 13:00", "FAC-000011", "Ana",
                    "15.00", "frío", admin.getName(), "Efectivo", "FAC-NC-000003"));
        }
    }

    @Test
    void aReasonWiderThanTheWidestColumnStillExports() throws Exception {
        Restaurant restaurant = restaurant(RestaurantPlan.PRO);
        User admin = user(restaurant, Role.ADMIN);
        // 16 characters repeated 18 times make a 288-character reason.
        String reason = "mesa equivocada ".repeat(18);
        TenantContextHolder.setTenantId(restaurant.getId());
        try {
            Bill voided = bill(restaurant.getId(), "FAC-000021", BillStatus.VOIDED, NOON);
            voided.setVoidedAt(NOON);
            voided.setVoidedBy(admin.getId());
            voided.setVoidReason(reason);
            bills.save(voided);
        } finally {
            TenantContextHolder.clear();
        }

        byte[] xlsx = exportService.export(restaurant.getId(), NOON.minusHours(1), NOON.plusHours(1));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // The whole reason survives in the cell.
            assertThat(rows(workbook, "Anulaciones").get(0)).contains(reason);
        }
    }
}
