/*
 * JPA entity for the categories table, with a generated id, a required name, and an optional
 * description and image link.
 */
package com.jaltanex.ember.catalog.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

import org.hibernate.annotations.TenantId;

/**
 * A menu category of one tenant.
 */
@Entity
@Table(name = "categories")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Category {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Hibernate-filtered via {@code @TenantId}. */
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /**
     * Required at the database level only; the entity itself runs no check.
     */
    @Column(nullable = false)
    private String name;

    private String description;

    /**
     * Mapped to img_url, while MenuItem's image field maps to image_url.
     */
    @Column(name = "img_url")
    private String imgUrl;
}
