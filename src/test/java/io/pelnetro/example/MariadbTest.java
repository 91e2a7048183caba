/*
 * Base for the MariaDB tests. A single Spring context built from ExampleConfig is shared as static
 * state by every subclass, and its DataSource backs both the mappers and a plain JdbcTemplate used
 * to read rows back. Tables are rebuilt from the MariaDB script before each test. signIn puts a
 * CustomUserDetails with user and tenant ids into the security context, and signOut clears it
 * after each test.
 */
package io.pelnetro.example;

import io.pelnetro.core.oauth.CustomUserDetails;

import java.util.Collections;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Tests on the one Spring context of the example (PublishHelper keeps its registrations in static
 * fields), each on new tables and signed out afterwards.
 */
abstract class MariadbTest {
    static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(ExampleConfig.class);
    static final DataSource DATA_SOURCE = CONTEXT.getBean(DataSource.class);
    final JdbcTemplate jdbc = new JdbcTemplate(DATA_SOURCE);

    @BeforeEach
    void createTables() throws Exception {
        // Running before every test lets the subclasses assert ids starting at 1 regardless of
        // test order.
        ExampleConfig.createTables(DATA_SOURCE, "schema-mariadb.sql");
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    static void signIn(long userId, long tenantId) {
        CustomUserDetails user = new CustomUserDetails("user" + userId, "", Collections.emptyList());
        user.setUserId(userId);
        user.setTenantId(tenantId);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }
}
