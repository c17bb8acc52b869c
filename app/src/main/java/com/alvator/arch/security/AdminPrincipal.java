/*
 * A principal whose name and string form are both the fixed text "Admin", marking the subject
 * holding it as administrator.
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal marking the subject as an administrator.
 */
public class AdminPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public String toString()
    {
        return "Admin";
    }

    public String getName()
    {
        return "Admin";
    }
}
