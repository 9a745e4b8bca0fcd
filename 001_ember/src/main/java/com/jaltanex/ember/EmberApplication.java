package com.jaltanex.ember;

import io.higson.runtime.sql.DialectRegistry;
import io.higson.runtime.sql.DialectTemplate;
import io.higson.runtime.sql.dialect.DialectParser;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import pl.dormezo.hyperon.common.configuration.HyperonCommonConfiguration;

/**
 * The program with its common part (002_common). That part's @EnableJpaRepositories turns Boot's
 * repository scan off, so the program's own repositories are enabled here.
 */
@SpringBootApplication
@Import(HyperonCommonConfiguration.class)
@EntityScan({"com.jaltanex.ember", "pl.dormezo.hyperon.common"})
@EnableJpaRepositories("com.jaltanex.ember")
public class EmberApplication {

    // Entry point; the annotations on this class decide which packages are scanned for entities
    // and repositories.
    public static void main(String[] args) {
        SpringApplication.run(EmberApplication.class, args);
    }

    /**
     * The dialect of the program's database, for the common part.
     */
    @Bean
    DialectTemplate dialectTemplate(@Value("${spring.datasource.url}") String url) {
        // The dialect comes from the datasource URL alone, so pointing the URL at another database
        // also switches the dialect handed to the common part.
        return new DialectTemplate(DialectRegistry.getDialectFor(DialectParser.getDatabaseDialect(url)));
    }
}
