/*
 * Checks ExternalDataSourceProvider under settings that define one external source, "ext". That
 * name is the only one listed, and its connection reaches the same database as the main
 * JdbcTemplate. A blank name returns the context's own DataSource, and an unknown name returns
 * null with no match reported.
 */
package pl.dormezo.hyperon.common.external;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.common.CommonIntegrationTest;

import static org.assertj.core.api.Assertions.assertThat;

class ExternalDataSourceProviderTest extends CommonIntegrationTest {

    @Autowired ExternalDataSourceProvider provider;
    @Autowired DataSource standard;

    @Test
    void theDataSourceConfiguredInTheSettingsIsHandedOutAndAnswers() {
        DataSource ext = provider.getDataSource("ext");

        assertThat(provider.getDataSourceNames()).containsExactly("ext");
        // Comparing current_database() shows that "ext" points at the very database the main
        // source uses.
        assertThat(new JdbcTemplate(ext).queryForObject("select current_database()", String.class))
                .isEqualTo(jdbc.queryForObject("select current_database()", String.class));
        // A blank name of one space, not only an empty one, answers the exact injected DataSource
        // instance.
        assertThat(provider.getDataSource(" ")).isSameAs(standard);
        assertThat(provider.getDataSource("nope")).isNull();
        assertThat(provider.hasExternalDataSourceWith("nope")).isFalse();
    }
}
