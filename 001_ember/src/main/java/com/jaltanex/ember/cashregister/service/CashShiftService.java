/*
 * Turns a CashShift into a CashShiftResponse. The opener and closer ids become user names through
 * one lookup, the deadline comes from CashShiftDeadlineService, and the register list comes from
 * RegisterService.
 */
package com.jaltanex.ember.cashregister.service;

import com.jaltanex.ember.cashregister.dto.CashShiftResponse;
import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Builds the client view of a cash shift. */
@Service
@RequiredArgsConstructor
public class CashShiftService {

    private final RegisterService registerService;
    private final CashShiftDeadlineService deadlineService;
    private final UserRepository userRepository;

    @Transactional(readOnly = true)
    public CashShiftResponse toResponse(CashShift shift) {
        // Null ids are dropped before the query; the merge function keeps the first name if an id
        // appears twice, where toMap would otherwise throw.
        Map<String, String> names = userRepository.findAllById(
                        Stream.of(shift.getOpenedBy(), shift.getClosedBy()).filter(Objects::nonNull).toList())
                .stream().collect(Collectors.toMap(User::getId, User::getName, (a, b) -> a));
        // The deadline is the prolonged moment if one is set, otherwise openedAt plus 24 hours,
        // otherwise null.
        return new CashShiftResponse(shift.getId(), shift.getShiftNumber(), shift.getStatus().name(),
                shift.getRegisterCount(), shift.getExchangeRate(),
                nameOf(names, shift.getOpenedBy()), shift.getOpenedAt(), deadlineService.deadlineOf(shift),
                nameOf(names, shift.getClosedBy()), shift.getClosedAt(),
                shift.getOpeningFloat(), shift.getTotalCashSales(), shift.getTotalDigitalSales(),
                shift.getTotalCashIn(), shift.getTotalCashOut(), shift.getExpectedCash(),
                shift.getCountedCash(), shift.getVariance(), shift.getConsolidatedVariance(),
                shift.getCloseNotes(), registerService.responsesFor(shift.getId()));
    }

    private static String nameOf(Map<String, String> names, String userId) {
        // A null id stays null; an id with no user row falls back to the id itself rather than
        // failing.
        return userId == null ? null : names.getOrDefault(userId, userId);
    }
}
