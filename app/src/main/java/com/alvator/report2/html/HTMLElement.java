package com.alvator.report2.html;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.jdom.output.XMLOutputter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class <code>HTMLElement</code> models a basic HTML element.
 */
public class HTMLElement {

	//
	// Constructors
	//

	/**
	 * Creates a new <code>HTMLElement</code>.
	 * @param name the tag name for the returned element
	 */
	public HTMLElement(String name) {
		m_Name = name;
	}

	//
	// Getters
	//

	/** Gets the name of the HTML element */
	public String getName() {
		return m_Name;
	}

	/** Gets the attributes of the HTML element */
	public Map<String,String> getAttributes() {
		if (m_Attributes == null) {
			// Returns a read-only view in both branches, so callers cannot change attributes
			// except through addAttribute.
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(m_Attributes);
	}

	/** Gets the children of the HTML element.  
	 * Elements are either <code>HTMLElement</code> or <code>String</code> 
	 */
	public Iterator<Object> getChildren() {
		if (m_Children == null) {
			// Children are created lazily; an element with no text or children yields an empty
			// iterator rather than null.
			return Collections.emptyList().iterator();
		}
		return Collections.unmodifiableList(m_Children).iterator();
	}


	//
	// Methods
	//

	/** Adds an attribute to the element */
	public void addAttribute(String name, String value) {
		if (m_Attributes == null) {
			m_Attributes = new HashMap<>();
		}
		// A repeated name overwrites the earlier value, so a second addStyle call replaces the
		// first style.
		m_Attributes.put(name, value);
	}

	/** Gets the value of an attribute
	 * @return the value of the attribute, or <code>null</code>
	 * if the attribute does not exist
	 */
	public String getAttribute(String name) {
		if (m_Attributes == null) {
			return null;
		}
		return m_Attributes.get(name);
	}

	/** Adds a child element and returns it.
	 * @param name the tag name for the child
	 */
	public HTMLElement addChild(String name) {
		return addChild(new HTMLElement(name));
	}

	/** Adds a child HTML element and returns it */
	public HTMLElement addChild(HTMLElement child) {
		if (m_Children == null) {
			m_Children = new ArrayList<>();
		}
		m_Children.add(child);
		return child;
	}

	/** Adds a style to this element */
	public void addStyle(Style style) {
		addAttribute("style", style.toString());
	}

	/** Adds text to the element */
	public void addText(String text) {
		if (m_Children == null) {
			m_Children = new ArrayList<>();
		}
		// Only '<' is escaped here; '>' and '&' are escaped later by HTMLOutputter.safeOutput when
		// the page is written.
		m_Children.add(normalize(text));
	}

	/**
	 * Adds raw text to the element
	 * 
	 * The given text is used directly without any character substitution.
	 * This can be useful for including code that contains characters like <. 
	 */
	public void addRawText(String text) {
		if (m_Children == null) {
			m_Children = new ArrayList<>();
		}
		m_Children.add(text);
	}

	/** Adds an Element object.
	 * The element and its sub-elements are serialized and inserted as raw text.
	 */
	public void addElement(Element element) {
		StringWriter out = new StringWriter();
		XMLOutputter outputter = new XMLOutputter();
		try {
			// The XML is serialized now, so changes made to the element after this call are not
			// reflected in the output.
			outputter.output(element, out);
			if (m_Children == null) {
				m_Children = new ArrayList<>();
			}
			m_Children.add(out.toString());
		} catch (IOException x) {
			// On failure the element is dropped with a warning and nothing is added as a child.
			m_Log.warn("Can't add element " + element.getName());
		}
	}


	//
	// Protected Methods
	//

	protected String normalize(String text) {
		// Turns "a<b" into "a&lt;b" so the text cannot open a tag.
		text = StringUtil.findAndReplace(text, '<', "&lt;");
		return text;
	}


	//
	// Private Data
	//

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HTMLElement.class);
	
	private final String m_Name;
	private HashMap<String,String> m_Attributes;
	private List<Object> m_Children;    // String or HTMLElement
}
