/*
 * Checks that a user built from an external source has a first name, surname and e-mail, then that
 * the e-mail is not held by another user. Each failure is raised as an exception carrying a
 * localized message, so the caller's authentication fails.
 */
package pl.dormezo.hyperon.common.security;

import static java.util.Objects.isNull;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static pl.dormezo.hyperon.common.utils.Messages.message;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

@Component
public class SystemUserValidator {

    private final UserManagementService userManagementService;

    /**
     * Checks run in a fixed order and stop at the first missing value; isEmpty rejects null and
     * "", but a whitespace-only value passes.
     */
    public void validate(SystemUser systemUser) {
        String firstName = systemUser.getFirstName();
        if (isEmpty(firstName)) {
            throw new SystemUserAttributeNotFoundException(message("authentication.external.error.attributeNotFound", "firstname"));
        }
        String surname = systemUser.getLastName();
        if (isEmpty(surname)) {
            throw new SystemUserAttributeNotFoundException(message("authentication.external.error.attributeNotFound", "surname"));
        }
        String mail = systemUser.getEmail();
        if (isEmpty(mail)) {
            throw new SystemUserAttributeNotFoundException(message("authentication.external.error.attributeNotFound", "mail"));
        }
        // Uniqueness is checked last, so the user lookup runs only when all three attributes are
        // present.
        validateUniqueMail(systemUser);
    }

    private void validateUniqueMail(SystemUser systemUser) {
        // A null result means the e-mail is free; otherwise the stored user's id is compared with
        // the validated one, so a user keeping their own address passes.
        SystemUser userByMail = userManagementService.getUserByEmail(systemUser.getEmail());
        if (isNull(userByMail)) {
            //no user has this e-mail yet
            return;
        }
        if (userByMail.getId() != systemUser.getId()) {
            throw new NotUniqueEmailException(
                    message("authentication.external.error.notUniqueMail"));
        }
    }

    public SystemUserValidator(UserManagementService userManagementService) {
        this.userManagementService = userManagementService;
    }
}
