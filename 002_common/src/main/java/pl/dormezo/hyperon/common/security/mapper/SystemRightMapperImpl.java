/*
 * Converts security rights between JPA entities and DTOs, singly or list by list. Entity-to-DTO
 * conversion also converts each attached role through the injected role mapper. DTO-to-entity
 * conversion copies only the scalar fields and leaves roles unset. A null input yields null at
 * every level: list, element and role set.
 */
package pl.dormezo.hyperon.common.security.mapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemRightJPA;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRightDto;
import pl.dormezo.hyperon.common.security.dto.SystemRole;

@Component
public class SystemRightMapperImpl implements SystemRightMapper {

  @Autowired
  private SystemRoleMapper systemRoleMapper;

    @Override
    public List<SystemRightDto> toDto(List<SystemRightJPA> model) {
        if ( model == null ) {
            return null;
        }

        // The list is presized to the input size, and the order of the source list is kept.
        List<SystemRightDto> list = new ArrayList<SystemRightDto>( model.size() );
        for ( SystemRightJPA systemRightJPA : model ) {
            list.add( toDto( systemRightJPA ) );
        }

        return list;
    }

    @Override
    public SystemRightDto toDto(SystemRightJPA model) {
        if ( model == null ) {
            return null;
        }

        SystemRightDto systemRightDto = new SystemRightDto();

        systemRightDto.setId( model.getId() );
        systemRightDto.setCode( model.getCode() );
        systemRightDto.setDescription( model.getDescription() );
        systemRightDto.setCreateDate( model.getCreateDate() );
        // Roles are the only nested field converted. A null role set stays null rather than
        // becoming empty.
        systemRightDto.setRoles( systemRoleJPASetToSystemRoleSet( model.getRoles() ) );

        return systemRightDto;
    }

    @Override
    public SystemRightJPA toEntity(SystemRightDto dto) {
        if ( dto == null ) {
            return null;
        }

        SystemRightJPA systemRightJPA = new SystemRightJPA();

        // The id is copied only when present, so a new DTO leaves the entity's id at whatever the
        // entity sets by default.
        if ( dto.getId() != null ) {
            systemRightJPA.setId( dto.getId() );
        }
        // Roles are not carried back to the entity, so an entity built here has no role links from
        // the DTO.
        systemRightJPA.setCode( dto.getCode() );
        systemRightJPA.setDescription( dto.getDescription() );
        systemRightJPA.setCreateDate( dto.getCreateDate() );

        return systemRightJPA;
    }

    protected Set<SystemRole> systemRoleJPASetToSystemRoleSet(Set<SystemRoleJPA> set) {
        if ( set == null ) {
            return null;
        }

        // The capacity is sized so the set holds every role without resizing at the default 0.75
        // load factor. For example, 30 roles give 30/0.75 + 1 = 41, and max(41, 16) = 41. Small
        // sets get at least 16.
        Set<SystemRole> set1 = new HashSet<SystemRole>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRoleJPA systemRoleJPA : set ) {
            set1.add( systemRoleMapper.toDto( systemRoleJPA ) );
        }

        return set1;
    }
}
