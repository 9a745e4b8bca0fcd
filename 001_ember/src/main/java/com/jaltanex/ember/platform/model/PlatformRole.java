package com.jaltanex.ember.platform.model;

/**
 * Roles of platform operators (the console staff), granted as ROLE_SUPER_ADMIN / ROLE_SUPPORT.
 */
public enum PlatformRole {
    /**
     * These names are stored in platform_operators.role; renaming one breaks existing rows.
     */
    SUPER_ADMIN,
    SUPPORT
}
