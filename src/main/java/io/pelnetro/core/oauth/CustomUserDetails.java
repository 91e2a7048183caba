/*
 * A Spring Security User that also carries a user ID and a tenant ID. Both start null and are
 * filled through the Lombok setters after construction.
 */
package io.pelnetro.core.oauth;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * 登录用户，带用户ID与租户ID
 */
@Getter
@Setter
public class CustomUserDetails extends User {
    private Long userId;
    private Long tenantId;

    public CustomUserDetails(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
    }
}
