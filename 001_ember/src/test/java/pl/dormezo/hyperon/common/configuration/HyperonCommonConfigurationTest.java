/*
 * Checks that the common security part is wired into the program's context. There is exactly one
 * UsersCacheManager and one UserManagementDao bean, and no bean named
 * runtimeRestSecurityFilterChain under the test settings. It also checks that Liquibase recorded
 * changeset common-1 from the PostgreSQL changelog and that the sec_ tables exist.
 */
package pl.dormezo.hyperon.common.configuration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;

import static org.assertj.core.api.Assertions.assertThat;

class HyperonCommonConfigurationTest extends CommonIntegrationTest {

    @Autowired ApplicationContext context;

    @Test
    void theCommonPartIsScannedWithItsRepositoriesAndWithoutTheRuntimeRestChainUnlessSwitchedOn() {
        assertThat(context.getBeanNamesForType(UsersCacheManager.class)).hasSize(1);
        assertThat(context.getBeanNamesForType(UserManagementDao.class)).hasSize(1);
        assertThat(context.containsBean("runtimeRestSecurityFilterChain")).isFalse();
    }

    @Test
    void liquibaseRanThePostgresChangelogThatCreatedThePartsTables() {
        // databasechangelog is Liquibase's record of applied changesets, and exactly one row with
        // this id is expected.
        assertThat(jdbc.queryForList("select filename from databasechangelog where id = 'common-1'", String.class))
                .containsExactly("liquibase/changelog/postgresql/changelog.xml");
        // In LIKE, "_" matches any single character, so it is escaped with a backslash to match a
        // literal "sec_". contains allows other tables to exist too.
        assertThat(jdbc.queryForList("select table_name from information_schema.tables where table_name like 'sec\\_%'", String.class))
                .contains("sec_user", "sec_role", "sec_right", "sec_role_right", "sec_user_role", "sec_user_preference",
                        "sec_login_event", "sec_reset_password_token");
    }
}
