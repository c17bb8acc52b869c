package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal marking the subject as an anonymous user.
 */
public class AnonymousPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public String toString()
    {
        return "Anonymous";
    }

    public String getName()
    {
        return "Anonymous";
    }
}
