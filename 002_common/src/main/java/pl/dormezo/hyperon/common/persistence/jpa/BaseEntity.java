/*
 * Shared JPA mapped superclass; subclasses inherit its column-length constants and must provide an
 * int id through getId.
 */
package pl.dormezo.hyperon.common.persistence.jpa;

import jakarta.persistence.MappedSuperclass;

/**
 * Abstrakcyjna baza dla trwałych obiektów.
 * Definiuje niektóre wsólne stałe
 */
@MappedSuperclass
public abstract class BaseEntity {
    public static final int CODE_FIELD_LENGTH = 30;
    public static final int NAME_FIELD_LENGTH = 500;
    public static final int LONG_FIELD_LENGTH = 4000;
    public static final int L100 = 100;
    public static final int L200 = 200;

    public abstract int getId();
}
