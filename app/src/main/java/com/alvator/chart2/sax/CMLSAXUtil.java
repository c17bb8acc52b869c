/*
 * Converts charts between their object model and XML. It can write chart markup to a Writer or
 * store it as a JDOM document on a report model object, and it can read charts back from such a
 * document, from a stream or from a repository file object. Every read path feeds SAX events to a
 * ChartSAX or CompositeChartSAX handler, takes the built object from it and calls loaded() before
 * returning it.
 */
package com.alvator.chart2.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.xml.XMLWriter;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.ChartSAX;
import com.alvator.chart2.model.CompositeChart;
import com.alvator.chart2.model.CompositeChartSAX;
import com.alvator.jdom.Document;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXHandler;
import com.alvator.jdom.output.SAXOutputter;
import com.alvator.repository.RMLFileObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class CMLSAXUtil
{
    public static void writeCML(Chart chart, Writer writer) throws IOException
    {
        if (writer == null)
        {
            throw new IllegalArgumentException("Writer is null");
        }
        
        XMLWriter xmlWriter = new XMLWriter(writer);
        xmlWriter.setOutput(writer);

        CMLSAXOut.process(xmlWriter, chart, true);

        xmlWriter.flush();
        // The caller's writer is closed here, so nothing can be written to it after this call.
        writer.close();
    }
    
    public static void writeToRML(Chart chart, com.alvator.report2.raw.model.Chart c2) throws IOException
    {
        SAXHandler saxHandler = new SAXHandler();
        // Whitespace between elements is dropped from the built document.
        saxHandler.setIgnoringElementContentWhitespace(true);

        // the constructor streams the chart into the handler
        CMLSAXOut cmlOut = new CMLSAXOut(saxHandler, chart, false);
        
        c2.setDocument(saxHandler.getDocument());
    }
    
    /**
     * Replays the stored JDOM document as SAX events into the composite handler. Output and cast
     * failures go to the caller rather than being logged.
     */
    public static CompositeChart readCompositeChartFromRML(com.alvator.report2.raw.model.CompositeChart c2) throws IOException, JDOMException
    {
        Document doc = c2.getDocument();
        
        CompositeChartSAX chartSAX = new CompositeChartSAX();
        
        SAXOutputter saxOutputter = new SAXOutputter(chartSAX);
        saxOutputter.output(doc);
        
        CompositeChart rtn = (CompositeChart) chartSAX.getObject();
        
        rtn.loaded();
        
        return rtn;
    }
    
    public static Chart readFromRML(com.alvator.report2.raw.model.Chart c2) throws IOException, JDOMException
    {
        Document doc = c2.getDocument();
        
        ChartSAX chartSAX = new ChartSAX();
        
        SAXOutputter saxOutputter = new SAXOutputter(chartSAX);
        saxOutputter.output(doc);
        
        Chart rtn = (Chart) chartSAX.getObject();
        
        rtn.loaded();
        
        return rtn;
    }
    
    /**
     * Unlike the RML readers, any failure here, including a parse error, is logged and null is
     * returned, so callers have to check for null.
     */
    public static Chart read(InputStream is) throws IOException
    {
        if (is == null)
        {
            throw new IllegalArgumentException("Input Stream is null");
        }
        
        Chart rtn = null;
        
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External general and parameter entities and external DTD loading are switched off,
            // so the parser loads nothing from outside the given stream. The last setting is an
            // Apache parser feature; a parser that doesn't know it throws here, and that lands in
            // the catch below.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
            SAXParser parser = spf.newSAXParser();        
            
            ChartSAX chartSAX = new ChartSAX();
        
            parser.parse(is, chartSAX);
        
            rtn = (Chart) chartSAX.getObject();
        
            rtn.loaded();
        }
        catch(Exception exception)
        {
            m_Log.error("reading chart file object: " + exception.toString(), exception);
        }
        
        return rtn;
    }
    
    public static Chart read(RMLFileObject cfo) throws IOException
    {
        if (cfo == null)
        {
            // A missing file object is reported as IOException, unlike the stream overload, which
            // throws IllegalArgumentException.
            throw new IOException("Chart FileObject not found.");
        }
        
        InputStream is = null;
        
        Chart rtn = null;
        
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
            SAXParser parser = spf.newSAXParser();        
            
            ChartSAX chartSAX = new ChartSAX();
        
            is = cfo.getInputStream();
            
            parser.parse(is, chartSAX);
        
            rtn = (Chart) chartSAX.getObject();
            
            rtn.setFileObject(cfo);
        
            rtn.loaded();
        }
        catch(Exception exception)
        {
            m_Log.error("reading chart file object: " + exception.toString(), exception);
        }
        finally
        {
            // The stream is closed even when parsing fails; an IOException from close is not
            // caught and reaches the caller.
            if (is != null)
            {
                is.close();
            }
        }
        
        return rtn;
    }
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CMLSAXUtil.class);
    
}
