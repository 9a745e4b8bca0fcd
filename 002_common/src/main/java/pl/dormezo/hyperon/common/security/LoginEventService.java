/*
 * Records one login event of a given type for a system user.
 */
package pl.dormezo.hyperon.common.security;

import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

public interface LoginEventService {

    void saveLoginEvent(SystemUser user, LoginEvent.Type type);
}
