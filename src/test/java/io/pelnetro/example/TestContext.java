package io.pelnetro.example;

import io.pelnetro.core.oauth.CustomUserDetails;

import java.util.Collections;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The one Spring context of the MariaDB tests, as PublishHelper keeps its registrations in static
 * fields.
 */
final class TestContext {
    static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(ExampleConfig.class);
    static final DataSource DATA_SOURCE = CONTEXT.getBean(DataSource.class);

    private TestContext() {
    }

    static void signIn(long userId, long tenantId) {
        CustomUserDetails user = new CustomUserDetails("user" + userId, "", Collections.emptyList());
        user.setUserId(userId);
        user.setTenantId(tenantId);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }
}
