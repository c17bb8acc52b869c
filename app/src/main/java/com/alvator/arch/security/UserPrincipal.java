/*
 * Principal holding a user name, trimmed once in the constructor, so a null name throws there;
 * getName returns the trimmed name and toString wraps it as User(name).
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class UserPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 2983101950798498463L;

    private String m_UserName;

    public UserPrincipal(String user_name)
    {
        m_UserName = user_name.trim();
    }

    @Override
    public String toString()
    {
        return "User(" + m_UserName + ")";
    }

    public String getName()
    {
        return m_UserName;
    }
}
