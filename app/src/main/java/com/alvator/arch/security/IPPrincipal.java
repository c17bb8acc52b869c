/*
 * Principal holding an IP string, trimmed in the constructor, so null throws there; getName
 * returns the trimmed value and toString wraps it as IP(value).
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class IPPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = -3808003512792638847L;

    private String m_IP;

    public IPPrincipal(String ip_name)
    {
        m_IP = ip_name.trim();
    }

    @Override
    public String toString()
    {
        return "IP(" + m_IP + ")";
    }

    public String getName()
    {
        return m_IP;
    }
}
