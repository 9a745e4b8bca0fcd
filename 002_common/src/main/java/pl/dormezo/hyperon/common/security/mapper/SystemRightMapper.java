/*
 * Converts rights between SystemRightJPA and SystemRightDto, one at a time or as a list.
 */
package pl.dormezo.hyperon.common.security.mapper;

import java.util.List;

import pl.dormezo.hyperon.common.security.domain.SystemRightJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRightDto;

public interface SystemRightMapper {

    List<SystemRightDto> toDto(List<SystemRightJPA> model);

    SystemRightDto toDto(SystemRightJPA model);

    SystemRightJPA toEntity(SystemRightDto dto);
}
