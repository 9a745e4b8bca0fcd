package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.printing.model.PrintJob;
import com.jaltanex.ember.printing.model.PrintJobStatus;
import com.jaltanex.ember.printing.model.PrinterConfig;
import com.jaltanex.ember.printing.repository.PrintJobRepository;
import com.jaltanex.ember.printing.repository.PrinterConfigRepository;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands print jobs to the print agents, which are connected over the program's WebSocket
 * (endpoint {@code print-agent}) and subscribed to {@link #DESTINATION_PREFIX}{@code <agentId>}.
 */
@Service
@RequiredArgsConstructor
public class PrintDispatchService {

    public static final String DESTINATION_PREFIX = "/topic/print-agent/";

    private final SimpMessagingTemplate messagingTemplate;
    private final PrinterConfigRepository printerConfigRepository;
    private final PrintJobRepository printJobRepository;

    /**
     * Sends the job to its target agent, or to the agent of the tenant's first active printer of
     * the job's role. With no agent the job stays PENDING.
     */
    @Transactional
    public void dispatch(PrintJob job) {
        // An explicit target wins even when that agent has no active printer of the role.
        // Otherwise, with several printers, the repository's row order decides which agent is
        // used.
        UUID agentId = job.getTargetAgentId() != null ? job.getTargetAgentId()
                : printerConfigRepository.findByTenantIdAndRoleAndActiveTrue(job.getTenantId(), job.getRole())
                        .stream().map(PrinterConfig::getAgentId).findFirst().orElse(null);
        // Nothing is saved and no attempt is counted, so the job is left exactly as it came.
        if (agentId == null) {
            return;
        }
        // Keeping the chosen agent on the job sends a later dispatch of it straight to the same
        // agent.
        job.setTargetAgentId(agentId);
        job.setStatus(PrintJobStatus.SENT);
        // Counts every send, including a repeat dispatch of a job already SENT.
        job.setAttempts(job.getAttempts() + 1);
        job.setUpdatedAt(LocalDateTime.now());
        // The message waits for this transaction's commit (TransactionAwareMessagingTemplate).
        messagingTemplate.convertAndSend(DESTINATION_PREFIX + agentId, printJobRepository.save(job));
    }
}
