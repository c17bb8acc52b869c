package com.alvator.report2;

import com.alvator.arch.Elixir;
import com.alvator.report2.logical.renderer.ILogicalRenderer;

import com.typesafe.config.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The program's render factory: the logical renderer of each element tag, and the PDF font
 * settings and properties from the configuration (elixir.rml). A property "alvator.x" is read
 * from the JVM system property of that name, else from the key elixir.rml.x.
 */
public class RenderFactory implements IRenderFactory
{
	public ILogicalRenderer getLogicalRenderer(String tag)
	{
		return ILogicalRenderer.getJ(tag);
	}

	/** elixir.rml.pdf.selector-fonts: the fonts offered to the PDF font selector. */
	public Set<String> getPDFSelectorFontNames()
	{
		Config config = getConfig();
		if (config != null && config.hasPath("elixir.rml.pdf.selector-fonts"))
		{
			return new HashSet<String>(config.getStringList("elixir.rml.pdf.selector-fonts"));
		}
		return Collections.emptySet();
	}

	/** elixir.rml.pdf.font-encodings: PDF font name to the encoding it is embedded with. */
	public Map<String, String> getPDFFontEncodingMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		Config config = getConfig();
		if (config != null && config.hasPath("elixir.rml.pdf.font-encodings"))
		{
			Config encodings = config.getConfig("elixir.rml.pdf.font-encodings");
			for (Map.Entry<String, Object> e : encodings.root().unwrapped().entrySet())
			{
				map.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return map;
	}

	public String getProperty(String name)
	{
		String value = System.getProperty(name);
		if (value != null)
		{
			return value;
		}
		Config config = getConfig();
		String key = "elixir.rml." + (name.startsWith("alvator.") ? name.substring("alvator.".length()) : name);
		if (config != null && config.hasPath(key))
		{
			return config.getString(key);
		}
		return null;
	}

	private static Config getConfig()
	{
		return Elixir.get(Config.class);
	}
}
