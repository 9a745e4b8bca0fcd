package com.jaltanex.ember.session.event;

import com.jaltanex.ember.session.model.OrderItem;

import java.util.List;
import java.util.UUID;

/**
 * Items sent to the kitchen. tableNumber is 0 and linkedTableNumbers empty for a counter sale,
 * which carries its turn, service type and customer name instead.
 */
public record KitchenItemsConfirmed(UUID tenantId, String sessionId, int tableNumber,
                                    List<OrderItem> items, List<Integer> linkedTableNumbers,
                                    Integer counterTurn, String serviceType, String customerName) {}
