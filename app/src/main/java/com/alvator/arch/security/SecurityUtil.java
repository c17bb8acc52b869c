/*
 * Looks up a principal of the given class in a Subject, returning the first one the set's iterator
 * yields, or null when there is none.
 */
package com.alvator.arch.security;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

public class SecurityUtil
{
    public static <T extends Principal> T getPrincipal(Subject subject, Class<T> kind)
    {
        Set<T> p_set = subject.getPrincipals(kind);
        if (p_set.iterator().hasNext())
        {
            return p_set.iterator().next();
        }
        return null;
    }
}
