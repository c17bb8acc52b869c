/*
 * Unchecked exception that carries an integer code alongside its message, read back through
 * getCode.
 */
package com.alvator.arch;

public class TerminateException extends RuntimeException
{
    private final int m_Code;

    public TerminateException(int code, String message)
    {
        super(message);
        m_Code = code;
    }

    public int getCode()
    {
        return m_Code;
    }
}
