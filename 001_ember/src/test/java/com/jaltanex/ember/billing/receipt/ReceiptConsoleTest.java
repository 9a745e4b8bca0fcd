/*
 * Integration tests that issue subscription receipts through ReceiptService inside their own
 * transactions, then drive the platform receipt endpoints with MockMvc under a super-admin login
 * and a support login. Each test starts from fresh operators, a PRO restaurant and its ADMIN user,
 * all created in signIn. Mail delivery is checked on the mail server the base class provides,
 * which withMailDown stops and restarts. Audit rows are read straight from platform_audit_log with
 * JdbcTemplate. Receipt numbers follow issue order, so a test that compares numbers depends on the
 * order of its issue calls.
 */
package com.jaltanex.ember.billing.receipt;

import com.jaltanex.ember.billing.receipt.dto.PaymentDetails;
import com.jaltanex.ember.billing.receipt.dto.QuoteRequest;
import com.jaltanex.ember.billing.receipt.email.ReceiptEmail;
import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.ReceiptPaymentMethod;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.billing.receipt.repository.SubscriptionReceiptRepository;
import com.jaltanex.ember.billing.receipt.service.ReceiptService;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.model.PlatformRole;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.ResendStub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The platform console's receipts: ReceiptService.issue with its mail after commit, and the eight
 * /platform/receipts endpoints as SUPER_ADMIN and as SUPPORT.
 */
class ReceiptConsoleTest extends IntegrationTest {

    @Autowired ReceiptService receiptService;
    @Autowired SubscriptionReceiptRepository receipts;
    /**
     * Opens the explicit transaction in issue, so the tests can observe what happens before and
     * after its commit.
     */
    @Autowired PlatformTransactionManager transactionManager;
    /**
     * Reads audit actions with plain SQL against the audit table.
     */
    @Autowired JdbcTemplate jdbc;

    PlatformOperator superAdmin;
    /**
     * Authorization header values returned by login, passed unchanged to get and post.
     */
    String admin;
    String support;
    Restaurant restaurant;
    User restaurantAdmin;

    /**
     * Runs before every test, so no test sees another test's operators, restaurant or admin user.
     */
    @BeforeEach
    void signIn() throws Exception {
        superAdmin = operator(PlatformRole.SUPER_ADMIN);
        admin = login(superAdmin);
        support = login(operator(PlatformRole.SUPPORT));
        // The restaurant for which every receipt here is issued, and on which every audit query
        // and endpoint filter keys.
        restaurant = restaurant(RestaurantPlan.PRO);
        restaurantAdmin = user(restaurant, Role.ADMIN);
    }

    /** Issues a receipt of the PRO_MONTHLY price (25 USD, application-test.yml) paid in córdobas, in a transaction. */
    SubscriptionReceipt issue(boolean sendEmail, Runnable beforeCommit) {
        // TransactionTemplate commits when the callback returns, so beforeCommit sees the receipt
        // issued but not yet committed.
        return new TransactionTemplate(transactionManager).execute(tx -> {
            // The amount comes from quote for PRO_MONTHLY. The PaymentDetails pay it in NIO with
            // the given decimal figure and a bank transfer reference, and sendEmail is passed
            // through unchanged.
            SubscriptionReceipt receipt = receiptService.issue(restaurant,
                    receiptService.quote(restaurant, new QuoteRequest("PRO_MONTHLY", null, null)),
                    new PaymentDetails("PRO_MONTHLY", null, null, null, ReceiptCurrency.NIO, new BigDecimal("36.62435"),
                            ReceiptPaymentMethod.BANK_TRANSFER, "TRX-1", sendEmail),
                    Instant.now(), Instant.now(), superAdmin);
            // Runs inside the transaction, after issue returns and before the commit.
            beforeCommit.run();
            return receipt;
        });
    }

    /**
     * A receipt with no mail and no check before commit, for tests that only need one to exist.
     */
    SubscriptionReceipt issue() {
        return issue(false, () -> { });
    }

    /**
     * Stops the mail server for the duration of work and restarts it in finally, even when work
     * throws.
     */
    void withMailDown(Executable work) throws Throwable {
        // The port is kept so the restarted server comes back at the same address.
        int port = mail.port();
        mail.stop();
        try {
            work.execute();
        } finally {
            mail = startMail(port);
        }
    }

    /**
     * Actions of every audit row for this test's restaurant, in no set order, which is why the
     * assertions use containsOnly or containsExactlyInAnyOrder.
     */
    List<String> audit() {
        return jdbc.queryForList("select action from platform_audit_log where restaurant_id = ?", String.class,
                restaurant.getId());
    }

    ResultActions get(String path, String auth, String... params) throws Exception {
        var request = MockMvcRequestBuilders.get(path).header("Authorization", auth);
        // params are name, value pairs; an odd count fails on the last name with an index out of
        // bounds.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    /**
     * POST with a JSON body; the email tests pass an empty string, which sends an empty body.
     */
    ResultActions post(String path, String auth, String json) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.post(path)
                .header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void issueNumbersReceiptsOneAfterAnotherAndMailsThemAfterCommit() {
        // The restaurant is saved as a pilot before issuing, which is what gives the first receipt
        // the discount asserted below.
        restaurant.setPilot(true);
        restaurants.save(restaurant);
        String to = restaurantAdmin.getEmail();
        // This check runs before commit: a mail to the admin already present here would mean mail
        // did not wait for the commit.
        SubscriptionReceipt first = issue(true, () -> assertThat(mail.received()).noneMatch(m -> m.to().contains(to)));
        SubscriptionReceipt second = issue(true, () -> { });
        // Only PRO_MONTHLY is offered for this restaurant.
        assertThat(receiptService.optionsFor(restaurant)).extracting(o -> o.key()).containsExactly("PRO_MONTHLY");

        // Numbers are consecutive: the second receipt's number is the first's plus one.
        assertThat(second.getNumber()).isEqualTo(first.getNumber() + 1);
        // The code is VAN- followed by the number padded to six digits; for example, 42 gives
        // VAN-000042.
        assertThat(second.getCode()).isEqualTo(String.format("VAN-%06d", second.getNumber()));
        // The pilot's first payment takes 30 % of one month off; the next one is full price.
        assertThat(first.getAmountUsd()).isEqualByComparingTo("17.50");
        // 640.93 is 17.50 times the 36.62435 given in PaymentDetails, which is 640.926125, rounded
        // to two places.
        assertThat(first.getAmountNio()).isEqualByComparingTo("640.93");
        assertThat(second.getAmountUsd()).isEqualByComparingTo("25.00");
        // Exactly one mail per receipt reaches the admin, matched by subject in either order.
        assertThat(mail.received()).filteredOn(m -> m.to().contains(to)).extracting(ResendStub.Mail::subject)
                .containsExactlyInAnyOrder(ReceiptEmail.subject(first), ReceiptEmail.subject(second));
        // The stored receipt records the address it was mailed to.
        assertThat(receipts.findById(first.getId()).orElseThrow().getEmailedTo()).isEqualTo(to);
        // Two receipts, each with one issued row and one emailed row, make four audit rows.
        assertThat(audit()).containsOnly("SUBSCRIPTION_RECEIPT_ISSUED", "SUBSCRIPTION_RECEIPT_EMAILED").hasSize(4);
    }

    @Test
    void aMailThatFailsAfterCommitIsAuditedAndTheReceiptStays() throws Throwable {
        // A one-element array, because the lambda cannot assign a local variable.
        SubscriptionReceipt[] issued = new SubscriptionReceipt[1];
        // The issue commits while the mail server is down.
        withMailDown(() -> issued[0] = issue(true, () -> { }));
        // The receipt is kept, but emailedAt stays null.
        assertThat(receipts.findById(issued[0].getId()).orElseThrow().getEmailedAt()).isNull();
        // The failed mail is audited next to the issue, and no emailed row appears.
        assertThat(audit()).containsExactlyInAnyOrder("SUBSCRIPTION_RECEIPT_ISSUED",
                "SUBSCRIPTION_RECEIPT_EMAIL_FAILED");
    }

    @Test
    void searchGetAndARestaurantsReceipts() throws Exception {
        SubscriptionReceipt first = issue();
        SubscriptionReceipt second = issue();
        // Voiding the first receipt sets up the voided filter checks below.
        post("/platform/receipts/" + first.getId() + "/void", admin, "{\"reason\":\"doble\"}")
                .andExpect(status().isOk());
        // The restaurantId filter keeps receipts from other tests out of the results. voided=false
        // gives only the second receipt, voided=true only the first, and a 2001 date range
        // nothing. An unknown receipt id is 404, and the restaurant's own list gives the second
        // receipt, then the first.
        String id = restaurant.getId().toString();

        get("/platform/receipts", support, "restaurantId", id, "voided", "false",
                "from", LocalDate.now().minusDays(1).toString(), "to", LocalDate.now().plusDays(1).toString())
                .andExpect(status().isOk()).andExpect(jsonPath("$.content[*].code").value(contains(second.getCode())));
        get("/platform/receipts", support, "restaurantId", id, "voided", "true")
                .andExpect(jsonPath("$.content[*].code").value(contains(first.getCode())));
        get("/platform/receipts", support, "restaurantId", id, "from", "2001-01-01", "to", "2001-01-31")
                .andExpect(jsonPath("$.content").isEmpty());
        get("/platform/receipts/" + second.getId(), support).andExpect(status().isOk())
                .andExpect(jsonPath("$.number").value(second.getNumber()));
        get("/platform/receipts/" + UUID.randomUUID(), support).andExpect(status().isNotFound());
        get("/platform/restaurants/" + id + "/receipts", support)
                .andExpect(jsonPath("$[*].code").value(contains(second.getCode(), first.getCode())));
    }

    @Test
    void exportIsAWorkbookWithTheRecibosSheet() throws Exception {
        SubscriptionReceipt receipt = issue();
        // The export is filtered to this restaurant and must come back as an attachment named
        // recibos.xlsx.
        byte[] xlsx = get("/platform/receipts/export.xlsx", support, "restaurantId", restaurant.getId().toString())
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"recibos.xlsx\""))
                .andReturn().getResponse().getContentAsByteArray();
        // The bytes are parsed as a workbook: the first sheet is Recibos, and its text includes
        // the receipt code.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertThat(workbook.getSheetName(0)).isEqualTo("Recibos");
            assertThat(new XSSFExcelExtractor(workbook).getText()).contains(receipt.getCode());
        }
    }

    /**
     * CLOUD lists only PRO_MONTHLY, and HUB lists nothing.
     */
    @Test
    void priceOptionsAndQuotes() throws Exception {
        get("/platform/receipts/price-options", support, "mode", "CLOUD")
                .andExpect(jsonPath("$[*].key").value(contains("PRO_MONTHLY")));
        get("/platform/receipts/price-options", support, "mode", "HUB").andExpect(jsonPath("$").isEmpty());
        // A MANUAL pilot quote of 100 USD for a semester comes back with a 5.0 discount and 95.0
        // to pay.
        post("/platform/receipts/quote", support, "{\"priceOption\":\"MANUAL\",\"mode\":\"CLOUD\",\"plan\":\"PRO\","
                + "\"pilot\":true,\"manualAmountUsd\":100,\"manualPeriod\":\"SEMESTRAL\"}").andExpect(status().isOk())
                .andExpect(jsonPath("$.discountUsd").value(5.0)).andExpect(jsonPath("$.amountUsd").value(95.0));
        // A MANUAL quote with no manualAmountUsd and a MONTHLY period is refused with 400.
        post("/platform/receipts/quote", support, "{\"priceOption\":\"MANUAL\",\"mode\":\"CLOUD\",\"plan\":\"PRO\","
                + "\"manualPeriod\":\"MONTHLY\"}").andExpect(status().isBadRequest());
        // PRO_MONTHLY asked for the ENTERPRISE plan is refused with 400.
        post("/platform/receipts/quote", support, "{\"priceOption\":\"PRO_MONTHLY\",\"mode\":\"CLOUD\","
                + "\"plan\":\"ENTERPRISE\"}").andExpect(status().isBadRequest());
    }

    @Test
    void voidNeedsASuperAdminAndAReason() throws Exception {
        String path = "/platform/receipts/" + issue().getId() + "/void";
        // SUPPORT may not void a receipt and gets 403.
        post(path, support, "{\"reason\":\"doble\"}").andExpect(status().isForbidden());
        // A blank reason gives 400.
        post(path, admin, "{\"reason\":\" \"}").andExpect(status().isBadRequest());
        // The reason is stored trimmed, and voidedBy is the super admin's email.
        post(path, admin, "{\"reason\":\" pago doble \"}").andExpect(status().isOk())
                .andExpect(jsonPath("$.voidReason").value("pago doble"))
                .andExpect(jsonPath("$.voidedBy").value(superAdmin.getEmail()));
        // A receipt that is already voided gives 409.
        post(path, admin, "{\"reason\":\"otra vez\"}").andExpect(status().isConflict());
    }

    @Test
    void emailGoesToTheAdminThroughTheMailStandInAndFailsWith502() throws Throwable {
        String path = "/platform/receipts/" + issue().getId() + "/email";
        // SUPPORT may not send the mail and gets 403.
        post(path, support, "").andExpect(status().isForbidden());
        // The super admin's send goes to the restaurant's ADMIN user.
        post(path, admin, "").andExpect(status().isOk())
                .andExpect(jsonPath("$.emailedTo").value(restaurantAdmin.getEmail()));
        // The mail server received that mail.
        assertThat(mail.received()).anyMatch(m -> m.to().contains(restaurantAdmin.getEmail()));
        // With the mail server down, the endpoint answers 502 Bad Gateway.
        withMailDown(() -> post(path, admin, "").andExpect(status().isBadGateway()));
    }
}
