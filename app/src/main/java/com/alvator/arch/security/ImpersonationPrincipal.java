/*
 * Principal naming the requester of an impersonation, trimmed in the constructor, so null throws
 * there; getName returns it and toString wraps it as Impersonation(name).
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class ImpersonationPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 108785508902939147L;

    private String m_Requester;

    public ImpersonationPrincipal(String requester)
    {
        m_Requester = requester.trim();
    }

    @Override
    public String toString()
    {
        return "Impersonation(" + m_Requester + ")";
    }

    public String getName()
    {
        return m_Requester;
    }
}
