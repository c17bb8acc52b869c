/*
 * Shared helpers for codecs that keep settings as text in child elements of the datasource
 * namespace. getText reads the text of a named child, setText appends such a child to a parent,
 * and notNull turns null into an empty string before an attribute is written.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public abstract class BaseCodec implements DataStoreCodec
    {

    /**
     * Returns null when the named child is absent, so a caller can tell a missing element apart
     * from one that is present.
     */
    protected String getText(Element element, String name)
        {
        String result = null;

        Element child = element.getChild( name, Data2Constants.NS_DATASOURCE );
        if (child != null)
            {
            result = child.getText();
            }

        return result;
        }

    protected void setText(Element parent, String name, String text)
        {
        // The child is appended whether or not the text passes StringUtil.notEmpty, so every call
        // adds exactly one element; only its content is skipped.
        Element child = new Element( name, Data2Constants.NS_DATASOURCE );
        if (StringUtil.notEmpty( text ))
            {
            child.setText( text );
            }

        parent.addContent( child );
        }

    protected String notNull(String value)
        {
        if (value == null)
            {
            return "";
            }

        return value;
        }

    }

// eof
