/*
 * Reads the current Authentication from SecurityContextHolder and returns its principal only when
 * that principal is a CustomUserDetails. SqlHelper.auditValues uses it to fill the audit user IDs.
 */
package io.pelnetro.core.oauth;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 读取当前登录用户
 */
public class DetailsHelper {
    private DetailsHelper() {
    }

    /**
     * 当前登录用户，没有时为 null
     */
    public static CustomUserDetails getUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof CustomUserDetails) {
            return (CustomUserDetails) authentication.getPrincipal();
        }
        return null;
    }
}
