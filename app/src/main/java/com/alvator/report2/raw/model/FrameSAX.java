/*
 * Reads a frame element from SAX events into a Frame. doStart reads the element's own attributes
 * once, and hands a nested rectangle element to a BaseRectangleSAX delegate whose result doEnd
 * stores on the frame. All other elements go to BasicSAXDelegate. The tag name is configurable, so
 * the same reader handles frames written under another element name.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;
import com.alvator.sax.delegates.BaseRectangleSAX;

import org.xml.sax.Attributes;

public class FrameSAX extends BasicSAXDelegate
{
    public String getTag()
    {
        return m_Tag;
    }

    public FrameSAX()
    {
        this("frame");
    }

    public FrameSAX(String tag)
    {
        m_Tag = tag;
        setFrame(new Frame());
    }

    protected void setFrame(Frame value)
    {
        m_Frame = value;
    }

    public Object getObject()
    {
        return m_Frame;
    }

    protected void doStart(String name, Attributes attrs)
    {
        // Only a start of the configured tag while m_AttributesInitialized is false reads
        // attributes.
        if (!m_AttributesInitialized && name.equals(m_Tag))
        {
            initAttributes(attrs);
        }
        else if (name.equals("rectangle"))
        {
            m_Delegate = new BaseRectangleSAX();
        }
        else
        {
            super.doStart(name, attrs);
        }
    }

    protected void initAttributes(Attributes attrs)
    {
        m_Frame.setName(attrs.getValue("name"));
        // A missing state attribute leaves the frame's existing state untouched.
        String state = attrs.getValue("state");
        if (state != null)
        {
            int stateValue = 0;
            try
            {
                stateValue = Integer.parseInt(state);
            }
            catch (NumberFormatException e)
            {
                // Is it a number with a "pt" tag?
                if (state.endsWith("pt"))
                {
                    String token = state.substring(0, state.length() - 2).trim();
                    try
                    {
                        int nPt = Integer.parseInt(token);
                        stateValue = nPt * 20;
                    }
                    catch (NumberFormatException ne)
                    {
                        // After this error the state is still set, to 0.
                        m_Log.error("Can't process State : " + attrs.getValue("state"));
                    }
                }
            }
            m_Frame.setState(stateValue);
        }

        super.initAttributes(attrs);
    }

    protected void doEnd(String name)
    {
        if (name.equals("rectangle"))
        {
            // Relies on a preceding rectangle start having set m_Delegate to the BaseRectangleSAX.
            m_Frame.setRectangle((java.awt.Rectangle) m_Delegate.getObject());
        }
        else
        {
            super.doEnd(name);
        }
    }
    private String m_Tag;
    protected Frame m_Frame;
}
