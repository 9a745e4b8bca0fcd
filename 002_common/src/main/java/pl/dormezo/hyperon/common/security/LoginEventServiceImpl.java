/*
 * Stores a login event built from the user's id and login, the given type and the current time, in
 * one transaction through the login event DAO.
 */
package pl.dormezo.hyperon.common.security;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.dao.LoginEventDao;
import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

@Service
@RequiredArgsConstructor
public class LoginEventServiceImpl implements LoginEventService {

    private final LoginEventDao loginEventDao;

    @Override
    @Transactional
    public void saveLoginEvent(SystemUser user, LoginEvent.Type type) {
        LoginEvent event = new LoginEvent();
        event.setUserId(user.getId());
        // The login is kept beside the user id; the gateway tests query the events table by login.
        event.setLogin(user.getLogin());
        event.setType(type);
        // Local server time with no zone, taken as the event is saved.
        event.setEventDate(LocalDateTime.now());
        loginEventDao.save(event);
    }
}
