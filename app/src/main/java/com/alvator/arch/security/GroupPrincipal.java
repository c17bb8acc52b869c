/*
 * Principal holding a group name, trimmed once in the constructor, so a null name throws there;
 * getName returns the trimmed name and toString wraps it as Group(name).
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

public class GroupPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = -5991617161656576580L;

    private String m_GroupName;

    public GroupPrincipal(String group_name)
    {
        m_GroupName = group_name.trim();
    }

    @Override
    public String toString()
    {
        return "Group(" + m_GroupName + ")";
    }

    public String getName()
    {
        return m_GroupName;
    }
}
