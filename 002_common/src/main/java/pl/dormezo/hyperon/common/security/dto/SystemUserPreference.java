/*
 * One user preference entry: a key and its value.
 */
package pl.dormezo.hyperon.common.security.dto;

import lombok.Data;

@Data
public class SystemUserPreference {

    private String key;
    private String value;
}
