package com.alvator.sax;

/**
 * Provides access to an Encrypted bean - rather than a regular
 * bean.
 */
public class EncryptedBean
	{
	/**
	 * Tag name under which encrypted bean data appears.
	 */
	public static final String TAG = "encrypted";

	/**
	 * Holds the encrypted data as a string.
	 */
	public EncryptedBean(String p_Data)
		{
		m_Data = p_Data;
		}

	public String getData()
		{ return m_Data; }

	private final String m_Data;
	}
