package com.jaltanex.ember.numbering;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands out the next number of a tenant's document series, one after another, under the counter
 * row's lock; a rollback of the caller gives the number back.
 */
@Service
@RequiredArgsConstructor
public class DocumentNumberService {

    /** The prefix a tenant's series starts with; it stays on the counter row once created. */
    static final String DEFAULT_PREFIX = "FAC";

    private final DocumentCounterRepository documentCounterRepository;

    @Transactional
    public IssuedNumber next(UUID tenantId, DocumentSeries series) {
        DocumentCounter counter = documentCounterRepository.findForUpdate(tenantId, series)
                .orElseGet(() -> DocumentCounter.firstUse(tenantId, series, DEFAULT_PREFIX));
        // Example: lastNumber 41 issues 42. The counter is stored before formatting, so after
        // commit the row holds the last number handed out.
        int number = counter.getLastNumber() + 1;
        counter.setLastNumber(number);
        // A counter built by firstUse is new, and this save is what inserts it; for a locked row
        // it writes the increment.
        documentCounterRepository.save(counter);
        return new IssuedNumber(number, series.format(counter.getPrefix(), number));
    }
}
