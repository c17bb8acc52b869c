/*
 * Writes a chart bean tree as XML in the chart markup namespace by sending SAX events into a
 * ContentHandler. Beans are matched to their outputters through BeanMap. Plain String and boxed
 * number values use a shared table keyed by class, which the static block fills once. process
 * wraps the construction and cleans up the entity resolver afterwards.
 */
package com.alvator.chart2.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.xml.XMLWriter;
import com.alvator.chart2.ChartConstants;
import com.alvator.chart2.model.BeanMap;
import com.alvator.sax.AbstractSAXOut;
import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.delegates.BaseNumberSAXOut;
import com.alvator.sax.delegates.BaseStringSAXOut;
import com.alvator.sax.util.EntityResolver;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;

public class CMLSAXOut extends AbstractSAXOut
{
    public CMLSAXOut(ContentHandler contentHandler, Object obj, boolean addHeader)
    {
        super(contentHandler, obj, addHeader, ChartConstants.NS_CML);
    }
    
    /**
     * Creating the outputter is what emits the bean; afterwards the entity resolver is disposed,
     * when there is one.
     */
    public static void process(XMLWriter xmlWriter, IBean bean, boolean writeHeader)
    {
        CMLSAXOut cmlSAXOut = new CMLSAXOut(xmlWriter, bean, writeHeader);
        EntityResolver resolver = cmlSAXOut.getEntityResolver();
        
        if (resolver != null)
        {
            resolver.dispose();
        }
    }

    @Override
    public ElxLoggerJ getLog()
    {        
        return m_Log;
    }

    @Override
    protected IBeanSAXOut lookupBeanOutputter(IBean bean)
    {        
        return BeanMap.getSAXOutputter(bean);
    }

    @Override
    protected IBaseSAXOut lookupBaseOutputter(Object obj)
    {        
        // Lookup is by exact class, so a value whose class is not a registered key, such as
        // BigDecimal, gets null.
        return m_BaseOutputters.get(obj.getClass());
    }
    
    /**
     * Static fields initialise in textual order, so this logger is already set if the static block
     * below has to log an error.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CMLSAXOut.class);
    private static Map<Class<?>, IBaseSAXOut> m_BaseOutputters = new HashMap<Class<?>, IBaseSAXOut>();
    
    static
    {
        try
        {
            m_BaseOutputters.put(String.class, new BaseStringSAXOut());

            // One number outputter instance serves all six boxed number types.
            BaseNumberSAXOut numberOutputter = new BaseNumberSAXOut();
            
            m_BaseOutputters.put(Double.class , numberOutputter);
            m_BaseOutputters.put(Float.class  , numberOutputter);
            m_BaseOutputters.put(Long.class   , numberOutputter);
            m_BaseOutputters.put(Integer.class, numberOutputter);
            m_BaseOutputters.put(Short.class  , numberOutputter);
            m_BaseOutputters.put(Byte.class   , numberOutputter);
        }
        catch(Exception exception)
        {
            m_Log.error("Can't initialize outputters: " + exception, exception);
        }
    }
}
