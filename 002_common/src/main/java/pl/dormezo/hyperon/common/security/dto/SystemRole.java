/*
 * Role as callers see it: id, code and description, without rights.
 */
package pl.dormezo.hyperon.common.security.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class SystemRole implements Serializable {

    private int id;
    private String code;
    private String description;
}
