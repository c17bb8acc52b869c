/*
 * Principal for an integer id: getName gives its decimal text, so id 42 yields "42", toString
 * yields "IdPrincipal: 42", and getId returns the number itself.
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class IdPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 2983101950798498463L;

    private int m_Id;

    public IdPrincipal(int id)
    {
        m_Id = id;
    }

    @Override
    public String toString()
    {
        return "IdPrincipal: " + m_Id;
    }

    public int getId()
    {
        return m_Id;
    }

    public String getName()
    {
        return String.valueOf(m_Id);
    }
}
