/*
 * Loads a login's stored user for Spring Security. The DAO row is mapped to a SystemUser DTO and
 * combined with that login's user-cache entry into MppUserDetails.
 */
package pl.dormezo.hyperon.common.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.mapper.SystemUserMapper;

public class HigsonUserDetailsService implements UserDetailsService {

    private static final Logger log = LoggerFactory.getLogger(HigsonUserDetailsService.class);

    private final UserManagementDao usersManagementDao;
    private final UsersCacheManager userCache;
    private final SystemUserMapper userMapper;

    /**
     * The transaction covers both the lookup and the mapping, so toDto reads the JPA entity while
     * it is still managed.
     */
    @Override
    @Transactional
    public MppUserDetails loadUserByUsername(String login) {
        log.trace("enter loadUserByUsername(login={})", login);

        SystemUserJPA u = usersManagementDao.findByLogin(login);
        // A missing row raises UsernameNotFoundException, which AccessGateway catches when it
        // records failure events and logs.
        if (u == null) {
            throw new UsernameNotFoundException(login);
        }
        SystemUser user = userMapper.toDto(u);
        return MppUserDetails.createMppUserDetails(user, userCache.getUserCacheEntry(login));
    }

    public HigsonUserDetailsService(UserManagementDao usersManagementDao,
                                    UsersCacheManager userCache,
                                    SystemUserMapper userMapper) {
        this.usersManagementDao = usersManagementDao;
        this.userCache = userCache;
        this.userMapper = userMapper;
    }
}
