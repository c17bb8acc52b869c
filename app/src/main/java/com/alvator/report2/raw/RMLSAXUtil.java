/*
 * Parses an RML stream into a RawReport. A SAX parser feeds an EncryptedSAX delegate that wraps
 * RawReportSAX. The resulting report is told it has loaded, and it is then migrated if its version
 * differs from the current RML version. Parser setup and SAX errors reach the caller as
 * IOException.
 */
package com.alvator.report2.raw;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.raw.model.Metadata;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.RawReportSAX;
import com.alvator.sax.BasicSAXDelegate;
import com.alvator.sax.delegates.EncryptedSAX;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/*******************************************************************************
*** RAW
*** RMLSAXUtil
*******************************************************************************/

public class RMLSAXUtil {

/*******************************************************************************
*** Read
*******************************************************************************/

   static public RawReport readRML( InputStream p_InputStream) throws IOException {
      m_Log.debug( "readRML(is");
      try {
         SAXParserFactory l_Factory = SAXParserFactory.newInstance();
         // do not resolve external entities or DTDs
         l_Factory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
         l_Factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
         // The DTD feature is an Apache Xerces one; if the factory doesn't support it, setFeature
         // throws, and that surfaces here as an IOException.
         l_Factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         SAXParser l_Parser = l_Factory.newSAXParser();
         RawReportSAX l_Handler = new RawReportSAX();
         BasicSAXDelegate l_Encrypter = new EncryptedSAX( l_Handler);

         l_Parser.parse( p_InputStream, l_Encrypter);

         // The parsed root is taken from the outer delegate, and loaded() runs before any
         // migration.
         RawReport l_Report = (RawReport) l_Encrypter.getObject();
         l_Report.loaded();

         { // migrate if required
            Metadata l_Metadata = l_Report.getMetadata();
            // A report without metadata counts as version 1, so it gets the point-to-twips font
            // conversion.
            int l_Version = (null == l_Metadata) ? 1 : l_Metadata.getVersion();
            if ( l_Version != RMLUtil.VERSION()) { // migrate
               // The Migrator changes the report inside its constructor; the instance itself isn't
               // kept.
               new Migrator( l_Report, l_Version);
            } // {
         } // {

         return( l_Report);
      } catch( ParserConfigurationException ee) {
         m_Log.error( "readRML: " + ee, ee);
         throw new IOException( ee.toString());
      } catch( SAXException ee) {
         m_Log.error( "readRML: " + ee, ee);
         throw new IOException( ee.toString());
      } // try
   }

/*******************************************************************************
*** Local data
*******************************************************************************/

   static private final ElxLoggerJ m_Log = ElxLoggerJ.getLogger( RMLSAXUtil.class);
}
