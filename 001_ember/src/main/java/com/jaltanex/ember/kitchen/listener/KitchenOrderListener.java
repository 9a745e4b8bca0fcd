package com.jaltanex.ember.kitchen.listener;

import com.jaltanex.ember.kitchen.model.KitchenOrder;
import com.jaltanex.ember.kitchen.repository.KitchenOrderRepository;
import com.jaltanex.ember.numbering.DocumentNumberService;
import com.jaltanex.ember.numbering.DocumentSeries;
import com.jaltanex.ember.session.event.KitchenItemsConfirmed;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Opens the session's kitchen order with a KDS slip code on the first send of its items.
 * Synchronous, so the code is known inside the sale that sent the items.
 */
@Component
@RequiredArgsConstructor
public class KitchenOrderListener {

    private final KitchenOrderRepository kitchenOrderRepository;
    private final DocumentNumberService documentNumberService;

    @EventListener
    public void onItemsConfirmed(KitchenItemsConfirmed event) {
        // Only the first send of a session creates an order and draws a KDS number. Later sends
        // keep the existing code.
        if (kitchenOrderRepository.findByTenantIdAndSessionId(event.tenantId(), event.sessionId()).isEmpty()) {
            // If two first sends race past the check, the unique tenant/session constraint rejects
            // the second row.
            kitchenOrderRepository.save(KitchenOrder.builder()
                    .tenantId(event.tenantId())
                    .sessionId(event.sessionId())
                    .ticketCode(documentNumberService.next(event.tenantId(), DocumentSeries.KDS).code())
                    .build());
        }
    }
}
