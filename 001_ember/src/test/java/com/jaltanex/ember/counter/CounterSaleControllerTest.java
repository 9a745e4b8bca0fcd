/*
 * Integration tests of the counter-sale endpoints, for a waiter whose restaurant has an open shift
 * with one open register assigned to that waiter. setUp seeds the menu through repositories: an
 * available burger at 8.00, an unavailable item, and an Extras group of up to two options (1.50
 * and 0.50) linked to the burger. One test checks that a quote and a sale price the same items,
 * that repeating a sale with its idempotency key reuses the bill and payment, and that the
 * register counts the sale once. The other test walks the refusal codes.
 */
package com.jaltanex.ember.counter;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaltanex.ember.catalog.model.Category;
import com.jaltanex.ember.catalog.model.MenuItem;
import com.jaltanex.ember.catalog.model.MenuItemModifierGroup;
import com.jaltanex.ember.catalog.model.ModifierGroup;
import com.jaltanex.ember.catalog.model.ModifierOption;
import com.jaltanex.ember.catalog.repository.CategoryRepository;
import com.jaltanex.ember.catalog.repository.MenuItemModifierGroupRepository;
import com.jaltanex.ember.catalog.repository.MenuItemRepository;
import com.jaltanex.ember.catalog.repository.ModifierGroupRepository;
import com.jaltanex.ember.catalog.repository.ModifierOptionRepository;
import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.CashShiftStatus;
import com.jaltanex.ember.cashregister.model.RegisterSession;
import com.jaltanex.ember.cashregister.model.RegisterSessionStatus;
import com.jaltanex.ember.cashregister.repository.CashShiftRepository;
import com.jaltanex.ember.cashregister.repository.RegisterSessionRepository;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Counter quotes and sales against the caller's open register. */
class CounterSaleControllerTest extends IntegrationTest {

    @Autowired CashShiftRepository shifts;
    @Autowired RegisterSessionRepository registers;
    @Autowired CategoryRepository categories;
    @Autowired MenuItemRepository menuItems;
    @Autowired ModifierGroupRepository groups;
    @Autowired ModifierOptionRepository options;
    @Autowired MenuItemModifierGroupRepository links;

    private Restaurant resto;
    /**
     * Authorization value of the waiter who owns the open register.
     */
    private String waiter;
    /**
     * Database ids of the menu items and options, inserted into the request bodies.
     */
    private long burger;
    private long soldOut;
    private long cheese;
    private long bacon;

    @BeforeEach
    void setUp() throws Exception {
        resto = restaurant(RestaurantPlan.PRO);
        User user = user(resto, Role.WAITER);
        waiter = login(user);
        UUID t = resto.getId();
        Long shift = shifts.save(CashShift.builder().tenantId(t).status(CashShiftStatus.OPEN).registerCount(1)
                .openedAt(LocalDateTime.now()).build()).getId();
        // The register is saved already OPEN with a zero float, assigned to and operated by the
        // waiter, so expected cash later equals sales alone.
        registers.save(RegisterSession.builder().tenantId(t).cashShiftId(shift).slot(1)
                .status(RegisterSessionStatus.OPEN).assignedOperatorId(user.getId()).operatorId(user.getId())
                .openingFloat(BigDecimal.ZERO).build());
        Category food = categories.save(Category.builder().tenantId(t).name("Comidas").build());
        burger = menuItems.save(MenuItem.builder().tenantId(t).name("Hamburguesa").price(new BigDecimal("8.00"))
                .category(food).available(true).build()).getId();
        soldOut = menuItems.save(MenuItem.builder().tenantId(t).name("Agotado").price(BigDecimal.ONE)
                .category(food).available(false).build()).getId();
        // maxSelections 2 lets both options go on one burger.
        ModifierGroup extras = groups.save(ModifierGroup.builder().tenantId(t).name("Extras").maxSelections(2).active(true).build());
        cheese = options.save(ModifierOption.builder().tenantId(t).group(extras).name("Queso")
                .priceDelta(new BigDecimal("1.50")).active(true).displayOrder(1).build()).getId();
        bacon = options.save(ModifierOption.builder().tenantId(t).group(extras).name("Tocino")
                .priceDelta(new BigDecimal("0.50")).active(true).displayOrder(2).build()).getId();
        // Links the Extras group to the burger only; the sold-out item has no modifiers.
        links.save(MenuItemModifierGroup.builder().tenantId(t).menuItemId(burger).groupId(extras.getId()).build());
    }

    @Test
    void quotePricesModifiersAndSaleChargesTheOpenRegisterOnce() throws Exception {
        // 2 x (8.00 + 1.50 + 0.50) + 8.00
        String items = "[{\"menuItemId\":" + burger + ",\"selectedOptionIds\":[" + cheese + "," + bacon
                + "],\"quantity\":2},{\"menuItemId\":" + burger + ",\"quantity\":1}]";
        // Each modified burger costs 10.00, so 20.00 + 8.00 = 28.00, and with nothing added on top
        // the total equals the subtotal.
        call(waiter, "/counter-sales/quote", "{\"items\":" + items + "}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.subtotal").value(28.0))
                .andExpect(jsonPath("$.total").value(28.0));

        // A shared body with key k-1; each call appends only its own cashReceived.
        String sale = "{\"idempotencyKey\":\"k-1\",\"items\":" + items + ",\"customerName\":\"Luis\",\"cashReceived\":";
        JsonNode first = read(call(waiter, "/counter-sales", sale + "50}").andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        assertThat(first.get("billCode").asText()).isNotBlank();
        assertThat(first.get("kitchenCode").asText()).contains("KDS-");
        // The first counter turn of this fresh restaurant, so 1.
        assertThat(first.get("turn").asInt()).isEqualTo(1);
        assertThat(first.get("serviceType").asText()).isEqualTo("TAKEAWAY");
        // Change is cashReceived minus total: 50 - 28 = 22.
        assertThat(first.get("change").decimalValue()).isEqualByComparingTo("22");

        JsonNode again = read(call(waiter, "/counter-sales", sale + "30}").andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        // The same key returns the first sale's bill and payment, but the change is worked out
        // again from the new cash: 30 - 28 = 2.
        assertThat(again.get("billId")).isEqualTo(first.get("billId"));
        assertThat(again.get("paymentId")).isEqualTo(first.get("paymentId"));
        assertThat(again.get("change").decimalValue()).isEqualByComparingTo("2");

        // There is one payment of 28 despite two calls, and with a zero float the register expects
        // 28 in cash.
        mvc.perform(get("/cash-shifts/current/my-register/payments").header("Authorization", waiter))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].amount").value(28.0));
        mvc.perform(get("/cash-shifts/current/my-register").header("Authorization", waiter))
                .andExpect(jsonPath("$.expectedCash").value(28.0));
    }

    @Test
    void saleIsRefusedByPlanShiftRegisterCashAndAvailability() throws Exception {
        String one = "{\"idempotencyKey\":\"k-2\",\"items\":[{\"menuItemId\":" + burger + ",\"quantity\":1}],\"cashReceived\":";
        // A FREE-plan restaurant is refused with 403 for the same request.
        call(login(user(restaurant(RestaurantPlan.FREE), Role.WAITER)), "/counter-sales", one + "10}")
                .andExpect(status().isForbidden());
        // A PRO restaurant with no shift at all gives NO_OPEN_SHIFT.
        call(login(user(restaurant(RestaurantPlan.PRO), Role.WAITER)), "/counter-sales", one + "10}")
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NO_OPEN_SHIFT"));
        // A second waiter of resto finds the shift open but holds no register, so the code is
        // NO_OPEN_REGISTER.
        call(login(user(resto, Role.WAITER)), "/counter-sales", one + "10}")
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NO_OPEN_REGISTER"));
        // 7.99 is one cent short of the 8.00 burger.
        call(waiter, "/counter-sales", one + "7.99}")
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("CASH_NOT_ENOUGH"));
        // Even a quote is refused for an item saved with available false.
        call(waiter, "/counter-sales/quote", "{\"items\":[{\"menuItemId\":" + soldOut + ",\"quantity\":1}]}")
                .andExpect(status().isConflict());
    }

    /**
     * Posts JSON to the path with the given Authorization value.
     */
    private ResultActions call(String auth, String path, String body) throws Exception {
        return mvc.perform(post(path).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
