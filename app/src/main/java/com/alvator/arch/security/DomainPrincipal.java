/*
 * Principal holding a domain name, trimmed once in the constructor, so a null name throws there;
 * getName returns the trimmed name and toString wraps it as Domain(name).
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class DomainPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = -9169638981885045998L;

    private String m_DomainName;

    public DomainPrincipal(String domain_name)
    {
        m_DomainName = domain_name.trim();
    }

    @Override
    public String toString()
    {
        return "Domain(" + m_DomainName + ")";
    }

    public String getName()
    {
        return m_DomainName;
    }
}
