/*
 * Input for creating an ambassador: name is required, while phone, code and email may be omitted
 * but are length-capped.
 */
package com.jaltanex.ember.referral.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record AmbassadorCreateRequest(
    @NotBlank @Size(max = 120) String name,
    @Size(max = 40) String phone,
    @Size(max = 20) String code,
    @Email @Size(max = 254) String email) {}
