package com.alvator.opc.docprocessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alvator.jdom.Element;
import com.alvator.jdom.filter.ElementFilter;

/**
 * Substituted text marks its line breaks with NewLineMarker; walk turns each mark in a w:t into a
 * w:br between the text before and after it, in the same run.
 */
public class NewLineExpander
{
    private static final String MARKER = "\uE000";

    public static String NewLineMarker()
    {
        return MARKER;
    }

    public static void walk(Element root)
    {
        List<Element> texts = new ArrayList<Element>();
        Iterator<?> it = root.getDescendants(new ElementFilter("t", Processor.NS_W));
        while (it.hasNext())
        {
            Element t = (Element) it.next();
            if (t.getText().contains(MARKER))
                texts.add(t);
        }
        for (Element t : texts)
        {
            Element run = t.getParentElement();
            int index = run.indexOf(t);
            run.removeContent(index);
            String[] lines = t.getText().split(MARKER, -1);
            for (int i = 0; i < lines.length; i++)
            {
                if (i > 0)
                    run.addContent(index++, new Element("br", Processor.NS_W));
                Element line = (Element) t.clone();
                line.setText(lines[i]);
                run.addContent(index++, line);
            }
        }
    }
}
