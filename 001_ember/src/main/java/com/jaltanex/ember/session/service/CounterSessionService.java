/*
 * Handles counter orders, which have no physical table. buildCounterItems turns each counter line
 * into individually priced PENDING order items. createCounterSession saves those items in a new
 * OPEN COUNTER session with a single named seat. sendCounterItemsToKitchen publishes the session's
 * items to the kitchen as a KitchenItemsConfirmed event. Data passes through them in that order:
 * the built items feed the session, and the saved session feeds the kitchen event.
 */
package com.jaltanex.ember.session.service;

import com.jaltanex.ember.catalog.model.dto.MenuItemResponse;
import com.jaltanex.ember.catalog.service.MenuItemService;
import com.jaltanex.ember.session.dto.CounterLine;
import com.jaltanex.ember.session.event.KitchenItemsConfirmed;
import com.jaltanex.ember.session.exception.ItemUnavailableException;
import com.jaltanex.ember.session.model.OrderItem;
import com.jaltanex.ember.session.model.OrderItemStatus;
import com.jaltanex.ember.session.model.Participant;
import com.jaltanex.ember.session.model.SelectedModifier;
import com.jaltanex.ember.session.model.ServiceType;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionChannel;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CounterSessionService {

    private final SessionRepository sessionRepository;
    private final MenuItemService menuItemService;
    private final ApplicationEventPublisher eventPublisher;

    /** Builds one pending order item per unit of each counter line, priced with its modifiers. */
    public List<OrderItem> buildCounterItems(List<CounterLine> lines, String seatName) {
        // One timestamp is taken for the whole call, so every item built together shares the same
        // addedAt.
        LocalDateTime now = LocalDateTime.now();
        List<OrderItem> items = new ArrayList<>();
        for (CounterLine line : lines) {
            MenuItemResponse menuItem = menuItemService.findById(line.menuItemId());
            // A single unavailable item aborts the whole batch, so callers never receive a partial
            // list.
            if (!menuItem.isAvailable()) {
                throw new ItemUnavailableException(menuItem.getId(), menuItem.getName());
            }
            List<SelectedModifier> modifiers = ModifierSelection.resolveSelectedModifiers(
                    menuItem, line.selectedOptionIds());
            // The unit price is the base price plus the sum of the modifier deltas; for example,
            // 8.50 with deltas 1.00 and 0.50 gives 10.00. With no modifiers, the ZERO seed leaves
            // the base price unchanged.
            BigDecimal unitPrice = menuItem.getPrice().add(modifiers.stream()
                    .map(SelectedModifier::getPriceDelta)
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            // A quantity of 3 yields three separate items with distinct random ids that share one
            // modifiers list; a quantity of zero or less yields none.
            for (int unit = 0; unit < line.quantity(); unit++) {
                // The participant id is left null, so the item is tied to the seat only by its
                // name.
                items.add(OrderItem.builder()
                        .id(UUID.randomUUID().toString())
                        .itemId(menuItem.getId())
                        .name(menuItem.getName())
                        .price(unitPrice)
                        .participantId(null)
                        .participantName(seatName)
                        .status(OrderItemStatus.PENDING)
                        .modifiers(modifiers)
                        .addedAt(now)
                        .build());
            }
        }
        return items;
    }

    /** Creates and saves an open COUNTER session with a single seat and the given items. */
    public Session createCounterSession(UUID tenantId, String waiterId, String seatName,
                                        boolean takeaway, int turn, String customerName,
                                        String idempotencyKey, List<OrderItem> items) {
        // The items and the one-seat participant list are copied into new ArrayLists, so the saved
        // session holds mutable lists independent of the caller's list. A takeaway flag of true
        // maps to TAKEAWAY; otherwise the session is DINE_IN.
        return sessionRepository.save(Session.builder()
                .tenantId(tenantId)
                .tableId(null)
                .waiterId(waiterId)
                .status(SessionStatus.OPEN)
                .maxParticipants(1)
                .participants(new ArrayList<>(List.of(Participant.builder().name(seatName).build())))
                .items(new ArrayList<>(items))
                .channel(SessionChannel.COUNTER)
                .serviceType(takeaway ? ServiceType.TAKEAWAY : ServiceType.DINE_IN)
                .counterTurn(turn)
                .customerName(customerName)
                .idempotencyKey(idempotencyKey)
                .createdAt(LocalDateTime.now())
                .build());
    }

    /**
     * Sends every item currently on the session, not only newly added ones, along with its turn,
     * service type name and customer name.
     */
    public void sendCounterItemsToKitchen(Session session) {
        eventPublisher.publishEvent(new KitchenItemsConfirmed(
                session.getTenantId(), session.getId(), 0,
                session.getItems(), List.of(), session.getCounterTurn(),
                session.getServiceType().name(), session.getCustomerName()));
    }
}
