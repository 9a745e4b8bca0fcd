package com.jaltanex.ember.organization.model;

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

/**
 * A group of branch restaurants; members are the restaurants whose organizationId is this id.
 */
@Entity
@Table(name = "organizations")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Organization {

    /**
     * No list of members is kept here; a branch joins by carrying this id as its organizationId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * The column holds at most 120 characters.
     */
    @Column(nullable = false, length = 120)
    private String name;

    /** The branch that created the organization; new branches are added from it. */
    @Column(name = "principal_restaurant_id", nullable = false)
    private UUID principalRestaurantId;
}
