/*
 * Abstract base for billing integration tests. Before each test it creates a PRO restaurant with a
 * waiter and an admin, and saves settings with 15 % tax and a 10 % waiter discount limit. It then
 * sets the tenant context, saves an open table session with three items, and saves a bill already
 * priced to match, with two equal splits. The tenant context is cleared after each test.
 * Subclasses use the fields and the helpers d, item, split and itemId to build and look up data.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillSplit;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.BillSplitRepository;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.session.model.OrderItem;
import com.jaltanex.ember.session.model.OrderItemStatus;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionChannel;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;
import com.jaltanex.ember.settings.model.RestaurantSettings;
import com.jaltanex.ember.settings.repository.SettingsRepository;
import com.jaltanex.ember.support.IntegrationTest;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An open table bill of 100.00 in items (Sopa 30 READY, Café 20 DELIVERED, Postre 50 PENDING) at 15 % tax
 * added on top, split in two, in a restaurant whose waiters may give up to 10 % without an admin.
 */
abstract class BillFixture extends IntegrationTest {

    @Autowired BillRepository bills;
    @Autowired BillSplitRepository splits;
    @Autowired SessionRepository sessions;
    @Autowired SettingsRepository settings;

    Restaurant restaurant;
    User waiter;
    User admin;
    Session session;
    Bill bill;

    /**
     * The String constructor keeps the written scale, so d("100.00") and d("100") are not equal
     * under equals; the tests rely on this when they use isEqualTo or containsExactly.
     */
    static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    @BeforeEach
    void openBill() {
        restaurant = restaurant(RestaurantPlan.PRO);
        waiter = user(restaurant, Role.WAITER);
        admin = user(restaurant, Role.ADMIN);
        RestaurantSettings rates = new RestaurantSettings();
        rates.setRestaurantId(restaurant.getId());
        // The billing settings set the rate the bill is repriced at and the share a waiter may
        // give without an admin.
        rates.getPayload().getBilling().setTaxRate(15.0);
        rates.getPayload().getBilling().setMaxWaiterDiscountPercent(10.0);
        settings.save(rates);
        // The tenant stays set for the rest of the test, so the services that the subclasses call
        // run under this restaurant until clearTenant.
        TenantContextHolder.setTenantId(restaurant.getId());
        // Only Sopa (READY) and Café (DELIVERED) are past PENDING; the courtesy test depends on
        // that.
        session = sessions.save(Session.builder().tenantId(restaurant.getId()).status(SessionStatus.OPEN)
                .channel(SessionChannel.TABLE).createdAt(LocalDateTime.now())
                .items(List.of(item("Sopa", "30", OrderItemStatus.READY), item("Café", "20", OrderItemStatus.DELIVERED),
                        item("Postre", "50", OrderItemStatus.PENDING))).build());
        // The stored amounts must agree with the settings: 100.00 in items, no discount, 15 %
        // added is 15.00, so the total is 115.00. Repricing tests expect to start from these
        // numbers.
        bill = bills.save(Bill.builder().tenantId(restaurant.getId()).sessionId(session.getId()).status(BillStatus.OPEN)
                .itemsSubtotal(d("100.00")).discountAmount(d("0.00")).subtotal(d("100.00")).taxRate(d("15"))
                .taxIncluded(false).taxAmount(d("15.00")).total(d("115.00")).createdAt(LocalDateTime.now()).build());
        // The bill is saved first because split reads bill.getId(); 2 × 57.50 = 115.00.
        splits.saveAll(List.of(split("Ana"), split("Luis")));
    }

    @AfterEach
    void clearTenant() {
        TenantContextHolder.clear();
    }

    OrderItem item(String name, String price, OrderItemStatus status) {
        // Ids are random, so tests find items by name through itemId.
        return OrderItem.builder().id(UUID.randomUUID().toString()).name(name).price(d(price)).status(status).build();
    }

    BillSplit split(String participant) {
        return BillSplit.builder().billId(bill.getId()).participantName(participant).amount(d("57.50")).build();
    }

    String itemId(String name) {
        // Takes the first item with that name and throws if none exists.
        return session.getItems().stream().filter(i -> i.getName().equals(name)).findFirst().orElseThrow().getId();
    }
}
