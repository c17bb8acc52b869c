/*
 * Principal holding a token string, trimmed in the constructor, so null throws there; getName
 * returns the trimmed token and toString wraps it as Token(value).
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class TokenPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 7700138752888993020L;

    private String m_Token;

    public TokenPrincipal(String ip_name)
    {
        m_Token = ip_name.trim();
    }

    @Override
    public String toString()
    {
        return "Token(" + m_Token + ")";
    }

    public String getName()
    {
        return m_Token;
    }
}
