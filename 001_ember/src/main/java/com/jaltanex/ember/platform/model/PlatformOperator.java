/*
 * JPA entity for platform_operators with generated UUID ids. The email is unique and required, and
 * the role is stored by enum name.
 */
package com.jaltanex.ember.platform.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A member of the platform staff who signs in to the console; belongs to no restaurant.
 */
@Entity
@Table(name = "platform_operators")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PlatformOperator {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * Unique across all operators, so a lookup by email matches at most one row.
     */
    @Column(nullable = false, unique = true, length = 254)
    private String email;

    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    /**
     * Stored by name in up to 20 characters, so renaming SUPER_ADMIN or SUPPORT leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PlatformRole role;
}
