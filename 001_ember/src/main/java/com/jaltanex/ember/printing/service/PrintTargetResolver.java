package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.printing.model.PrintAgent;
import com.jaltanex.ember.printing.model.PrinterConfig;
import com.jaltanex.ember.printing.model.PrinterRole;
import com.jaltanex.ember.printing.repository.PrintAgentRepository;
import com.jaltanex.ember.printing.repository.PrinterConfigRepository;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Picks the print agent next to the caller: among the agents with an active printer of the role,
 * the one whose last address is the address the current request came from.
 */
@Component
@RequiredArgsConstructor
public class PrintTargetResolver {

    private final PrinterConfigRepository printerConfigRepository;
    private final PrintAgentRepository printAgentRepository;

    /** Empty outside a request, or when no agent of the role shares the caller's address. */
    public Optional<UUID> resolveForCurrentRequest(UUID tenantId, PrinterRole role) {
        // Outside a servlet request, for example on a scheduler thread, there is no caller address
        // to compare.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes request)) {
            return Optional.empty();
        }
        // The caller's address and each agent's lastIp go through the same normalize, so they are
        // compared in one form.
        String caller = SourceIps.normalize(request.getRequest().getRemoteAddr());
        // An address that normalize cannot use matches no agent.
        if (caller == null) {
            return Optional.empty();
        }
        // distinct loads an agent once even when it drives several printers of the role. When
        // several agents share the caller's address, the first one returned is used.
        return printAgentRepository.findAllById(printerConfigRepository
                        .findByTenantIdAndRoleAndActiveTrue(tenantId, role).stream()
                        .map(PrinterConfig::getAgentId).distinct().toList())
                .stream()
                .filter(agent -> Objects.equals(caller, SourceIps.normalize(agent.getLastIp())))
                .map(PrintAgent::getId)
                .findFirst();
    }
}
