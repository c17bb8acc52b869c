/*
 * Writes a bean tree as SAX events in the RML namespace to a ContentHandler, choosing a writer for
 * each value. Beans get their writer from BeanMap, and plain values get theirs from a static table
 * keyed by exact runtime class, which is filled once when the class loads. The static process
 * methods only construct an instance and discard it, so any output they produce happens inside the
 * constructor.
 */
package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Document;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.logical.model.BeanMap;
import com.alvator.sax.AbstractSAXOut;
import com.alvator.sax.EncryptedBean;
import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.delegates.BaseDocumentSAXOut;
import com.alvator.sax.delegates.BaseNumberSAXOut;
import com.alvator.sax.delegates.BasePointSAXOut;
import com.alvator.sax.delegates.BaseRectangleSAXOut;
import com.alvator.sax.delegates.BaseStringSAXOut;
import com.alvator.sax.delegates.EncryptedSAXOut;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;

public class RMLSAXOut extends AbstractSAXOut
{
    //================================ Static interface

    public static void process(ContentHandler contentHandler, IBean root)
    {
        // Same as the three-argument form with doTypes set to false.
        new RMLSAXOut(contentHandler, root, false);
    }

    public static void process(ContentHandler contentHandler, IBean root,
                               boolean doTypes)
    {
        new RMLSAXOut(contentHandler, root, doTypes);
    }

    /**
     * Same BeanMap lookup as lookupBeanOutputter, usable without an instance.
     */
    public static IBeanSAXOut getBeanOutputter(IBean bean)
    {
        return BeanMap.getSAXOutputter(bean);
    }

    //=================================== Object interface

    public RMLSAXOut(ContentHandler contentHandler, Object root,
                     boolean doTypes)
    {
        super(contentHandler, root, doTypes, RenderConstants.NS_RML);
    }

    public ElxLoggerJ getLog()
    {
        return m_Log;
    }

    //======================================= Outputter Selection

    protected IBeanSAXOut lookupBeanOutputter(IBean bean)
    {
        return BeanMap.getSAXOutputter(bean);
    }

    /**
     * Matches on the exact runtime class, so a subclass or unregistered type such as
     * java.math.BigDecimal finds no entry and gets null; base must not be null because getClass is
     * called on it.
     */
    protected IBaseSAXOut lookupBaseOutputter(Object base)
    {
        return m_BaseOutputters.get(base.getClass());
    }

    //======================================== Members

    private static ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(RMLSAXOut.class);

    /**
     * Shared by every instance; in this class it is written only by the static block below and
     * read only by lookupBaseOutputter.
     */
    private static Map<Class<?>,IBaseSAXOut> m_BaseOutputters =
        new HashMap<Class<?>, IBaseSAXOut>();

    static
    {
        try
        {
            m_BaseOutputters.put(String.class, new BaseStringSAXOut());
            m_BaseOutputters.put(Point.class, new BasePointSAXOut());
            m_BaseOutputters.put(Rectangle.class, new BaseRectangleSAXOut());
            m_BaseOutputters.put(Document.class, new BaseDocumentSAXOut());
            // One number outputter instance serves all six boxed numeric types.
            BaseNumberSAXOut bno = new BaseNumberSAXOut();
            m_BaseOutputters.put(Double.class, bno);
            m_BaseOutputters.put(Float.class, bno);
            m_BaseOutputters.put(Long.class, bno);
            m_BaseOutputters.put(Integer.class, bno);
            m_BaseOutputters.put(Short.class, bno);
            m_BaseOutputters.put(Byte.class, bno);
            m_BaseOutputters.put(EncryptedBean.class, new EncryptedSAXOut());
        }
        catch (Exception xP)
        {
            // If any constructor above throws, the entries after it are never added and their
            // lookups return null; the error is only logged and class loading carries on.
            m_Log.error("Can't initialize outputters: " + xP, xP);
        }
    }

}  // end-of-class
