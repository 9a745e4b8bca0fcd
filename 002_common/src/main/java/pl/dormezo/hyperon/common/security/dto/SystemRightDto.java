/*
 * Right as passed to callers; unlike the entity, its id is a nullable Integer.
 */
package pl.dormezo.hyperon.common.security.dto;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.Data;

@Data
public class SystemRightDto {

    private Integer id;
    private String code;
    private String description;
    private LocalDateTime createDate;
    private Set<SystemRole> roles;
}
