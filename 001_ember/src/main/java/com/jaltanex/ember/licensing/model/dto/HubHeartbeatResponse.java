package com.jaltanex.ember.licensing.model.dto;

import com.jaltanex.ember.referral.dto.ReferralSnapshot;

import java.time.Instant;

import lombok.Builder;
import lombok.Data;

/**
 * Holds two separate signatures: signature covers the heartbeat itself, updateSignature covers
 * latestVersion with latestSha256, so each can be checked on its own.
 */
@Data
@Builder
public class HubHeartbeatResponse {

    private String status;

    private Instant serverTime;

    private String latestVersion;

    private String latestSha256;

    private String updateSignature;

    private String signature;

    private ReferralSnapshot referral;

    /** Solicitud de restablecer la contraseña del administrador del Hub; viaja con su propia firma. */
    private AdminPasswordReset adminPasswordReset;

    /**
     * Signed apart from the heartbeat, so a reset can be checked without the rest of the response.
     */
    public record AdminPasswordReset(String id, String email, String passwordHash, String signature) { }
}
