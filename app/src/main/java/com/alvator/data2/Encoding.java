/*
 * Wraps every Java Charset available in the running JVM as an Encoding and indexes them when the
 * class loads. The index maps canonical names and aliases to Encodings and keeps ordered lists of
 * all encodings and all names. get resolves names through these tables. ComboBoxListener checks an
 * editable combo box's text against the same tables and turns it red while the text names no known
 * charset or alias.
 */
package com.alvator.data2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Encoding
{
	public static Encoding get(String key)
	{
		Encoding enc = null;
		// Canonical names are tried before aliases. Both lookups are exact, case-sensitive HashMap
		// gets, and an unknown key yields null.
		if (null == (enc = ENCODING_MAP.get(key))) enc = ALIASES.get(key);
		return enc;
	}
	
	public static Vector<String> getAllNames()
	{
		return new Vector<String>(ALL_NAMES);
	}

	public static Vector<Encoding> getAll()
	{
		return new Vector<Encoding>(ALL);
	}

	private final Charset m_Charset;
	
	public Encoding(Charset charset)
	{
		m_Charset = charset;
	}
	
	public String getKey()
	{
		return m_Charset.name();
	}
	
	public String getRenderableName()
	{
		return m_Charset.displayName();
	}
	
	public String toString()
	{
		return m_Charset.displayName();
	}

	/**
	 * These fields must stay above the static block, because static initialisers run in textual
	 * order and the block would otherwise see them still null.
	 */
	private static final Map<String,Encoding> ENCODING_MAP = new HashMap<String, Encoding>();
	private static final Map<String,Encoding> ALIASES = new HashMap<String, Encoding>();
	private static final List<Encoding> ALL = new ArrayList<Encoding>();
	private static final List<String> ALL_NAMES = new ArrayList<String>();

	static
	{
		// build map
		for (Map.Entry<String,Charset> entry : Charset.availableCharsets().entrySet())
		{
			Charset charset = entry.getValue();
			Encoding enc = new Encoding(charset);
			ALL.add(enc);
			ALL_NAMES.add(charset.name());
			ENCODING_MAP.put(entry.getKey(), enc);
			// add aliases
			for (String alias : charset.aliases()) ALIASES.put(alias, enc);
		}
		
		// add shift jis
		Encoding shiftJis = ENCODING_MAP.get("Shift_JIS");
		if (null != shiftJis)
		{
			ALL_NAMES.add("SJIS");
			// SJIS becomes an extra name and canonical key for the Shift_JIS encoding. It is not
			// put in ALIASES, so get finds it through the first lookup.
			ENCODING_MAP.put("SJIS", shiftJis);
		}
	}

	public static class ComboBoxListener implements ItemListener, DocumentListener
	{
		private JComboBox m_CB;
		private JTextField m_Text;
		
		
		public ComboBoxListener(JComboBox cb)
		{
			m_CB = cb;
			m_CB.addItemListener(this);
			// The cast requires an editable combo box whose editor is a JTextField. The document
			// listener recolours the text on every keystroke, not just on selections.
			m_Text = (JTextField) m_CB.getEditor().getEditorComponent();
			m_Text.getDocument().addDocumentListener(this);
		}
		
		
		public void itemStateChanged(ItemEvent ie)
		{
			update((String) ie.getItem());
		}

		public void insertUpdate(DocumentEvent de)
		{
			update(m_Text.getText());
		}

		public void removeUpdate(DocumentEvent de)
		{
			update(m_Text.getText());
		}

		public void changedUpdate(DocumentEvent de)
		{
			update(m_Text.getText());
		}
		
		
		private void update(String str)
		{
			boolean match = false;
			if (str != null) {
				if (ALL_NAMES.contains(str)) match = true;
				else if (ALIASES.keySet().contains(str)) match = true;
			}
			m_CB.getEditor().getEditorComponent().setForeground(match ? Color.BLACK : Color.RED); 
		}
	}
}
