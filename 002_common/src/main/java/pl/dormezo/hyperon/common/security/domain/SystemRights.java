/*
 * Two right names kept as enum constants.
 */
package pl.dormezo.hyperon.common.security.domain;

public enum SystemRights {
    PROD_R_ALL, PROD_W_ALL
}
