package com.jaltanex.ember.cashregister.service;

import com.jaltanex.ember.cashregister.model.CashShift;

import java.time.Duration;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * When an open cash shift becomes overdue: a daily shift lasts {@link #MAX_DURATION} from its
 * opening, unless it was prolonged to a later moment.
 */
@Service
public class CashShiftDeadlineService {

    public static final Duration MAX_DURATION = Duration.ofHours(24);

    /** The moment after which the shift is overdue, or null when it has no opening time. */
    public LocalDateTime deadlineOf(CashShift shift) {
        // A prolongation replaces the 24-hour deadline outright, even when it is earlier than
        // that.
        if (shift.getProlongedUntil() != null) {
            return shift.getProlongedUntil();
        }
        return shift.getOpenedAt() == null ? null : shift.getOpenedAt().plus(MAX_DURATION);
    }

    public boolean isOverdue(CashShift shift, LocalDateTime now) {
        LocalDateTime deadline = deadlineOf(shift);
        // Strictly after: a shift opened at 08:00 is still on time at 08:00 the next day and is
        // overdue just after it.
        return deadline != null && now.isAfter(deadline);
    }
}
