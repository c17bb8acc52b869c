/*
 * Moves the four script attributes of any element into RML child elements marked javascript, after
 * passing each through Scheme.convert. The children are not added during processElement. Each
 * element/child pair is queued in m_Scripts and handed to the inherited add at endDocument.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;
import com.alvator.scm.Scheme;

import java.util.ArrayList;
import java.util.List;

public class ScriptCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		String		renderIf 	= element.getAttributeValue("render-if");
		String		onBegin	 	= element.getAttributeValue("on-render-begin");
		String		onEnd	 	= element.getAttributeValue("on-render-end");
		String		definitions	= element.getAttributeValue("function-definitions");

	// Remove the script attributes
		element.removeAttribute("render-if");
		element.removeAttribute("on-render-begin");
		element.removeAttribute("on-render-end");
		element.removeAttribute("function-definitions");

	// Render/if
		if ((renderIf != null) && (renderIf.trim().length() > 0))
		{
			Element		eScript		= new Element("render-if", NS_RML);

			eScript.setAttribute("language", "javascript");
			eScript.setText(Scheme.convert(renderIf));

			m_Scripts.add(new DocumentProcessor.Add(element, eScript));
		}

	// onBegin
		if ((onBegin != null) && (onBegin.trim().length() > 0))
		{
			Element		eScript		= new Element("on-render-begin", NS_RML);

			eScript.setAttribute("language", "javascript");
			eScript.setText(Scheme.convert(onBegin));

			m_Scripts.add(new DocumentProcessor.Add(element, eScript));
		}

	// onEnd
		if ((onEnd != null) && (onEnd.trim().length() > 0))
		{
			Element		eScript		= new Element("on-render-end", NS_RML);

			eScript.setAttribute("language", "javascript");
			eScript.setText(Scheme.convert(onEnd));

			m_Scripts.add(new DocumentProcessor.Add(element, eScript));
		}

	// definitions
		if ((definitions != null) && (definitions.trim().length() > 0))
		{
			Element		eScript		= new Element("function-definitions", NS_RML);

			eScript.setAttribute("language", "javascript");
			eScript.setText(Scheme.convert(definitions));

			m_Scripts.add(new DocumentProcessor.Add(element, eScript));
		}
	}

	public void endDocument()
	{
		// All pairs queued across the whole document go to add together, before the inherited
		// endDocument runs.
		add(m_Scripts);
		super.endDocument();
	}

//
// Attributes
//
	protected List<DocumentProcessor.Add>		m_Scripts	= new ArrayList<>();
}
