package com.alvator.report2;

import com.alvator.report2.logical.callback.BoxedInTextCallback;
import com.alvator.report2.logical.callback.Callback;
import com.alvator.report2.logical.callback.CheckboxCallback;
import com.alvator.report2.logical.callback.HTMLCallback;
import com.alvator.report2.logical.callback.RTFCallback;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * The program's callbacks by the type a callback element names: HTML, RTF, Checkbox and
 * BoxedInText, and any registered later (a later registration under a key replaces the earlier).
 */
public class RmlCallbackFactory implements IRmlCallbackFactory
{
	public RmlCallbackFactory()
	{
		registerCallback("HTML", new HTMLCallback());
		registerCallback("RTF", new RTFCallback());
		registerCallback("Checkbox", new CheckboxCallback());
		registerCallback("BoxedInText", new BoxedInTextCallback());
	}

	public Callback getCallback(String key)
	{
		return key == null ? null : m_Callbacks.get(key);
	}

	public void registerCallback(String key, Callback callback)
	{
		m_Callbacks.put(key, callback);
	}

	private final Map<String, Callback> m_Callbacks = new ConcurrentHashMap<String, Callback>();
}
