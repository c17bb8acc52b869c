/*
 * Contract for a named set of security settings: encryption, read-only and hide-internals flags
 * and a password, each with a getter and setter.
 */
package com.alvator.arch;

public interface ISecurity
{
    public void setName(String name);

    public String getName();

    public boolean isEncrypted();

    public void setEncrypted(boolean logical);

    public boolean isReadOnly();

    public void setReadOnly(boolean logical);

    public boolean isHideInternals();

    public void setHideInternals(boolean logical);

    public String getPassword();

    public void setPassword(String pwd);
}
