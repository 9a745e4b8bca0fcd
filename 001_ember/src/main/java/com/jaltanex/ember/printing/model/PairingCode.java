package com.jaltanex.ember.printing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A one-time code that pairs a new print agent with a tenant; unique platform-wide. */
@Entity
@Table(name = "pairing_codes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PairingCode {

    /**
     * Not generated, so the id must be set before save.
     */
    @Id
    private String id;

    /**
     * Codes may be at most 16 characters.
     */
    @Column(nullable = false, unique = true, length = 16)
    private String code;
}
