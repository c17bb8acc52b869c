package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal marking the subject as a user who must change password.
 */
public class ChangePasswordPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public String toString()
    {
        return "ChangePassword";
    }

    public String getName()
    {
        return "ChangePassword";
    }
}
