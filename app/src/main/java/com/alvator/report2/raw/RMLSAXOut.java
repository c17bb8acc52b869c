/*
 * Writes report model objects as SAX events in the RML namespace by extending AbstractSAXOut and
 * supplying two lookups. Beans get their outputter from BeanMap. Plain values such as strings,
 * points, rectangles, documents, numbers and encrypted beans use a fixed static table keyed by
 * exact class. The static process methods create an instance and drop it, so the output has to
 * come from the superclass constructor.
 */
package com.alvator.report2.raw;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Document;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.raw.model.BeanMap;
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

/*******************************************************************************
*** COM.ALVATOR.REPORT2.RAW
*** RMLSAXOut
*******************************************************************************/

public class RMLSAXOut extends AbstractSAXOut {

/*******************************************************************************
*** Statics
*******************************************************************************/

   static public void process( ContentHandler p_Handler, Object p_Object) {
      // Debug output is off in this overload.
      new RMLSAXOut( p_Handler, p_Object, false);
   }

   static public void process( ContentHandler p_Handler, Object p_Object, boolean p_Debug) {
      new RMLSAXOut( p_Handler, p_Object, p_Debug);
   }

   /**
    * Gives other code the same bean lookup the instance uses, without creating an outputter.
    */
   static public IBeanSAXOut getBeanOutputter( IBean p_Bean) {
      return( BeanMap.getSAXOutputter( p_Bean));
   }

/*******************************************************************************
*** Constructors
*******************************************************************************/

   public RMLSAXOut( ContentHandler p_Handler, Object p_Object, boolean p_Debug) {
      super( p_Handler, p_Object, p_Debug, RenderConstants.NS_RML);
   }

/*******************************************************************************
*** AbstractSAXOut overrides
*******************************************************************************/

   @Override
   public ElxLoggerJ getLog() {
      return m_Log;
   }

   @Override
   protected IBeanSAXOut lookupBeanOutputter( IBean p_Bean) {
      return( BeanMap.getSAXOutputter( p_Bean));
   }

   @Override
   protected IBaseSAXOut lookupBaseOutputter( Object p_Object) {
      // The lookup matches the exact runtime class, so a subclass of a listed type, or any type
      // that isn't listed, gets null.
      Class<?> l_Class = p_Object.getClass();
      return( m_BaseOutputters.get( l_Class));
   }

/*******************************************************************************
*** Data
*******************************************************************************/

   static private ElxLoggerJ m_Log = ElxLoggerJ.getLogger( RMLSAXOut.class);
   /**
    * Filled once in the static block and only read afterwards, by lookupBaseOutputter.
    */
   static private Map<Class<?>, IBaseSAXOut> m_BaseOutputters = new HashMap<>();

   static {
      try {
         m_BaseOutputters.put( String.class, new BaseStringSAXOut());
         m_BaseOutputters.put( Point.class, new BasePointSAXOut());
         m_BaseOutputters.put( Rectangle.class, new BaseRectangleSAXOut());
         m_BaseOutputters.put( Document.class, new BaseDocumentSAXOut());

         // One object for all numbers
         IBaseSAXOut l_Object = new BaseNumberSAXOut();
         // The six boxed types from Double to Byte map to that one instance; other Number
         // subclasses, such as BigDecimal, have no entry.
         m_BaseOutputters.put( Double.class, l_Object);
         m_BaseOutputters.put( Float.class, l_Object);
         m_BaseOutputters.put( Long.class, l_Object);
         m_BaseOutputters.put( Integer.class, l_Object);
         m_BaseOutputters.put( Short.class, l_Object);
         m_BaseOutputters.put( Byte.class, l_Object);

         m_BaseOutputters.put( EncryptedBean.class, new EncryptedSAXOut());


      } catch( Exception ee) {
         // If a constructor here throws, the error is logged and the table keeps only the entries
         // added before it, so later lookups for the rest return null.
         m_Log.error( "Can't initialize outputters: " + ee, ee);
      } // try
   }
}
