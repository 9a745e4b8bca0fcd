package com.jaltanex.ember.kitchen.listener;

import com.jaltanex.ember.kitchen.model.KitchenOrder;
import com.jaltanex.ember.kitchen.repository.KitchenOrderRepository;
import com.jaltanex.ember.numbering.DocumentNumberService;
import com.jaltanex.ember.numbering.DocumentSeries;
import com.jaltanex.ember.session.event.KitchenItemsConfirmed;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Files confirmed items on the session's kitchen order, opening it with a KDS slip code on the
 * first send. Synchronous, so the code is known inside the sale that sent the items.
 */
@Component
@RequiredArgsConstructor
public class KitchenOrderListener {

    private final KitchenOrderRepository kitchenOrderRepository;
    private final DocumentNumberService documentNumberService;

    @EventListener
    public void onItemsConfirmed(KitchenItemsConfirmed event) {
        KitchenOrder order = kitchenOrderRepository
                .findByTenantIdAndSessionId(event.tenantId(), event.sessionId())
                .orElseGet(() -> KitchenOrder.builder()
                        .tenantId(event.tenantId())
                        .sessionId(event.sessionId())
                        .ticketCode(documentNumberService.next(event.tenantId(), DocumentSeries.KDS).code())
                        .tableNumber(event.tableNumber())
                        .counterTurn(event.counterTurn())
                        .serviceType(event.serviceType())
                        .customerName(event.customerName())
                        .createdAt(LocalDateTime.now())
                        .build());
        order.getItems().addAll(event.items());
        kitchenOrderRepository.save(order);
    }
}
