/*
 * Integration tests for multi-branch organizations. BranchProvisioningService adds branches under
 * a principal restaurant, BranchAccess decides which sibling a user may switch to, the
 * /organization endpoints rename, list, switch and copy the catalog over MockMvc, and
 * OrganizationAnalyticsService sums sales across branches. Menu items are written and read inside
 * TenantScope for an explicit restaurant id. The helpers at the bottom build an ENTERPRISE CLOUD
 * principal, seed one menu item, store a paid bill with a confirmed payment, and post a single-id
 * JSON body while expecting a given status.
 */
package com.jaltanex.ember.organization;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.catalog.model.Category;
import com.jaltanex.ember.catalog.model.MenuItem;
import com.jaltanex.ember.catalog.repository.CategoryRepository;
import com.jaltanex.ember.catalog.repository.MenuItemRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantScope;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.organization.dto.OrganizationSalesResponse;
import com.jaltanex.ember.organization.dto.OrganizationSummaryResponse;
import com.jaltanex.ember.organization.event.CurrencySymbolChanged;
import com.jaltanex.ember.organization.service.BranchAccess;
import com.jaltanex.ember.organization.service.BranchProvisioningService;
import com.jaltanex.ember.organization.service.OrganizationAnalyticsService;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.settings.model.RestaurantSettings;
import com.jaltanex.ember.settings.model.SettingsPayload;
import com.jaltanex.ember.settings.repository.SettingsRepository;
import com.jaltanex.ember.support.IntegrationTest;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class OrganizationJobsTest extends IntegrationTest {

    @Autowired BranchProvisioningService provisioning;
    @Autowired BranchAccess branchAccess;
    @Autowired OrganizationAnalyticsService analytics;
    @Autowired SettingsRepository settings;
    @Autowired CategoryRepository categories;
    @Autowired MenuItemRepository menuItems;
    @Autowired BillRepository bills;
    @Autowired PaymentRepository payments;
    @Autowired TenantScope tenantScope;
    @Autowired TransactionTemplate transaction;
    @Autowired ApplicationEventPublisher events;

    @Test
    void adminShowsRenamesSwitchesAndCopiesTheCatalog() throws Exception {
        Restaurant principal = principal();
        Restaurant branch = provisioning.addBranch(principal.getId(), "Sucursal", unique("b"), false);
        String admin = login(user(principal, Role.ADMIN));
        menu(principal, "Café");

        // The name is sent padded with spaces and is expected back trimmed.
        mvc.perform(patch("/organization").header("Authorization", admin)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"  Grupo  \"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Grupo"));
        // The list holds the principal and the one branch; the principal comes first and is
        // current because the admin's token belongs to it.
        mvc.perform(get("/organization").header("Authorization", admin))
                .andExpect(jsonPath("$.branches.length()").value(2))
                .andExpect(jsonPath("$.branches[0].principal").value(true))
                .andExpect(jsonPath("$.branches[0].current").value(true));
        // The switch response carries only the raw token, so the Bearer prefix is added here;
        // later calls with this token act on the branch.
        String onBranch = "Bearer " + read(send(admin, "/organization/switch", "restaurantId", branch.getId(), 200))
                .get("token").asText();
        mvc.perform(get("/organization").header("Authorization", onBranch))
                .andExpect(jsonPath("$.branches[1].id").value(branch.getId().toString()))
                .andExpect(jsonPath("$.branches[1].current").value(true));
        // A restaurant outside the organization is expected to be answered with 404.
        send(admin, "/organization/switch", "restaurantId", restaurant(RestaurantPlan.ENTERPRISE).getId(), 404);

        // Called with the branch's token, the copy fills the branch from the principal's catalog,
        // and 204 returns no body.
        send(onBranch, "/organization/catalog-copy", "sourceRestaurantId", principal.getId(), 204);
        assertThat(tenantScope.read(branch.getId(), () -> menuItems.findAll().stream().map(MenuItem::getName).toList()))
                .containsExactly("Café");
        // Repeating the copy into the same branch, which now holds items, is expected to fail with
        // 409.
        send(onBranch, "/organization/catalog-copy", "sourceRestaurantId", principal.getId(), 409);
    }

    @Test
    void aNewBranchInheritsSettingsAndMenuAndFollowsTheCurrencySymbol() {
        Restaurant principal = principal();
        // Only the business name and currency symbol are set, so the checks below show that the
        // symbol is inherited while the business name is not.
        RestaurantSettings own = new RestaurantSettings();
        own.setRestaurantId(principal.getId());
        own.getPayload().getBranding().setBusinessName("Casa SA");
        own.getPayload().getBilling().setCurrencySymbol("$");
        settings.save(own);
        menu(principal, "Té");

        Restaurant branch = provisioning.addBranch(principal.getId(), "Norte", unique("n"), true);

        SettingsPayload copied = settings.findByRestaurantId(branch.getId()).orElseThrow().getPayload();
        assertThat(copied.getBilling().getCurrencySymbol()).isEqualTo("$");
        assertThat(copied.getBranding().getBusinessName()).isNull();
        assertThat(branch.getOrganizationId()).isNotNull().isEqualTo(
                restaurants.findById(principal.getId()).orElseThrow().getOrganizationId());
        assertThat(tenantScope.read(branch.getId(), () -> menuItems.findAll().stream().map(MenuItem::getName).toList()))
                .containsExactly("Té");

        // The event is published inside a TransactionTemplate call, so its transaction has
        // completed before the branch settings are read back.
        transaction.executeWithoutResult(s -> events.publishEvent(new CurrencySymbolChanged(principal.getId(), "US$")));
        assertThat(settings.findByRestaurantId(branch.getId()).orElseThrow().getPayload().getBilling()
                .getCurrencySymbol()).isEqualTo("US$");
    }

    @Test
    void onlyAnEnterpriseCloudPrincipalAddsBranchesUnderAFreeSlug() {
        Restaurant principal = principal();
        Restaurant free = restaurant(RestaurantPlan.FREE);
        free.setDeploymentMode(DeploymentMode.CLOUD);
        restaurants.save(free);

        // A FREE principal is refused even though it is set to CLOUD.
        assertThatThrownBy(() -> provisioning.addBranch(free.getId(), "X", unique("x"), false))
                .isInstanceOf(IllegalArgumentException.class);
        // Reusing the principal's own slug is refused, so a branch needs a slug that is not yet
        // taken.
        assertThatThrownBy(() -> provisioning.addBranch(principal.getId(), "X", principal.getSlug(), false))
                .isInstanceOf(IllegalArgumentException.class);
        Restaurant branch = provisioning.addBranch(principal.getId(), "X", unique("x"), false);
        // A branch is refused as the parent of a further branch.
        assertThatThrownBy(() -> provisioning.addBranch(branch.getId(), "Y", unique("y"), false))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void branchAccessSwitchesOnlyToUsableSiblings() {
        Restaurant principal = principal();
        Restaurant branch = provisioning.addBranch(principal.getId(), "Sur", unique("s"), false);
        User admin = user(principal, Role.ADMIN);

        assertThat(branchAccess.isExtraBranch(branch.getId())).isTrue();
        assertThat(branchAccess.isExtraBranch(principal.getId())).isFalse();
        // requireSwitchable returns the sibling itself when the admin may switch to it.
        assertThat(branchAccess.requireSwitchable(admin, branch.getId()).getId()).isEqualTo(branch.getId());
        // A restaurant from another organization is reported as not found.
        assertThatThrownBy(() -> branchAccess.requireSwitchable(admin, restaurant(RestaurantPlan.ENTERPRISE).getId()))
                .isInstanceOf(ResourceNotFoundException.class);
        // The lock is saved through the repository so requireSwitchable reads it; a locked sibling
        // is then refused with IllegalStateException.
        branch.setBranchLocked(true);
        restaurants.save(branch);
        assertThatThrownBy(() -> branchAccess.requireSwitchable(admin, branch.getId()))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void organizationAnalyticsSumTheBranches() {
        Restaurant principal = principal();
        Restaurant branch = provisioning.addBranch(principal.getId(), "Este", unique("e"), false);
        // One hour in the past keeps every bill well inside the window of a day on each side.
        LocalDateTime at = LocalDateTime.now().minusHours(1);
        paidBill(principal.getId(), "30.00", at);
        paidBill(principal.getId(), "10.00", at);
        paidBill(branch.getId(), "20.00", at);
        LocalDateTime from = at.minusDays(1);
        LocalDateTime to = at.plusDays(1);

        // The summary is asked for with the branch id yet covers the whole organization: 30 + 10 +
        // 20 = 60 over 3 bills, an average of 60 / 3 = 20, and shares of 40 / 60 = 66.67 for the
        // principal and 20 / 60 = 33.33 for the branch, in that order.
        OrganizationSummaryResponse summary = analytics.summary(branch.getId(), from, to);
        assertThat(summary.totalRevenue()).isEqualByComparingTo("60");
        assertThat(summary.paidBillCount()).isEqualTo(3);
        assertThat(summary.averageOrderValue()).isEqualByComparingTo("20");
        assertThat(summary.branches()).extracting(OrganizationSummaryResponse.Branch::sharePercent)
                .usingElementComparator(BigDecimal::compareTo).containsExactly(new BigDecimal("66.67"), new BigDecimal("33.33"));

        // Day buckets are keyed by date. The bucket for the date of at holds all 60, of which 20
        // comes from the branch.
        OrganizationSalesResponse sales = analytics.sales(principal.getId(), "day", from, to);
        OrganizationSalesResponse.Bucket day = sales.buckets().stream()
                .filter(b -> b.bucketStart().equals(at.toLocalDate())).findFirst().orElseThrow();
        assertThat(day.revenue()).isEqualByComparingTo("60");
        assertThat(day.revenueByBranch().get(branch.getId())).isEqualByComparingTo("20");
        // The three paid bills count as three visits in the weekly view.
        assertThat(analytics.customers(principal.getId(), "week", from, to).totalVisits()).isEqualTo(3);
    }

    /**
     * Branches may be added only under an ENTERPRISE principal on CLOUD, so every test builds its
     * principal here and keeps the saved entity.
     */
    private Restaurant principal() {
        Restaurant r = restaurant(RestaurantPlan.ENTERPRISE);
        r.setDeploymentMode(DeploymentMode.CLOUD);
        return restaurants.save(r);
    }

    /**
     * The category and the item are both saved inside the restaurant's TenantScope call, so both
     * belong to that tenant.
     */
    private void menu(Restaurant r, String item) {
        tenantScope.call(r.getId(), () -> menuItems.save(MenuItem.builder().name(item).price(new BigDecimal("40"))
                .available(true).category(categories.save(Category.builder().name("Bebidas").build())).build()));
    }

    /**
     * The bill takes its tenant explicitly and a random session id, and it is paired with a
     * CONFIRMED payment for the same amount and time.
     */
    private void paidBill(UUID tenant, String amount, LocalDateTime at) {
        Bill bill = bills.save(Bill.builder().tenantId(tenant).sessionId(UUID.randomUUID().toString())
                .status(BillStatus.PAID).total(new BigDecimal(amount)).createdAt(at).build());
        payments.save(Payment.builder().bill(bill).amount(new BigDecimal(amount)).method(PaymentMethod.PHYSICAL)
                .status(PaymentStatus.CONFIRMED).createdAt(at).build());
    }

    /**
     * Posts {key: id} as JSON, checks the status and returns the raw body, from which the switch
     * call reads its token.
     */
    private String send(String auth, String path, String key, UUID id, int expected) throws Exception {
        return mvc.perform(post(path).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of(key, id))))
                .andExpect(status().is(expected)).andReturn().getResponse().getContentAsString();
    }
}
