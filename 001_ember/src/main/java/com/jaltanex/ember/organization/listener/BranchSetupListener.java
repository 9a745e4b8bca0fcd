package com.jaltanex.ember.organization.listener;

import com.jaltanex.ember.organization.event.BranchCreatedEvent;
import com.jaltanex.ember.organization.service.BranchSettingsCopier;
import com.jaltanex.ember.organization.service.CatalogCopyService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Finishes a new branch after its creation has committed: copies the principal's
 * settings and, when the admin asked for it, the menu. Both steps are best-effort —
 * failures are logged and the branch stays created.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class BranchSetupListener {

    private final BranchSettingsCopier settingsCopier;
    private final CatalogCopyService catalogCopyService;

    /**
     * Runs only after the creating transaction commits, so the branch row exists and a copy
     * failure here cannot roll the branch back.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onBranchCreated(BranchCreatedEvent event) {
        // Each step has its own try so a failed settings copy still lets the menu copy run.
        try {
            settingsCopier.copy(event.principalId(), event.branchId());
        } catch (RuntimeException e) {
            log.error("Settings copy failed for branch {}", event.branchId(), e);
        }
        if (event.copyMenu()) {
            try {
                // Refused with an exception when the branch's menu is not empty, which lands in
                // the catch below.
                catalogCopyService.copy(event.principalId(), event.branchId());
            } catch (RuntimeException e) {
                log.error("Menu copy failed for branch {}; the admin can retry it from the menu page",
                        event.branchId(), e);
            }
        }
    }
}
