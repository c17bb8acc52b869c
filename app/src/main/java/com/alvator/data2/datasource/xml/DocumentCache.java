/*
 * Keeps parsed XML documents keyed by URI in a per-thread map, so a document stored on one thread
 * is visible only to lookups on that same thread. store parses the URI with a non-validating,
 * namespace-aware parser configured not to process external entities or load external DTDs. It
 * creates the thread's map on first use and replaces any earlier entry for the same URI. lookup
 * returns null when the thread has no map or no entry for the URI, and clear removes one URI's
 * entry.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.arch.ElxLoggerJ;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DocumentCache
{
    public static void store(String uri) throws Exception
    {
        m_Log.debug("Loading document: " + uri);
        DocumentBuilderFactory documentBuilderFactory = 
                                    DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setNamespaceAware(true);
        // no external entities or external DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder documentBuilder = 
                            documentBuilderFactory.newDocumentBuilder();

        // A parse failure propagates before anything is stored, so any earlier entry for the URI
        // stays in place.
        Document document = documentBuilder.parse(uri);
        
        Map<String,Document> documentMap = m_Map.get();
        
        if (documentMap == null)
        {
            documentMap = new HashMap<String,Document>();
            m_Map.set(documentMap);
        }
        
        // Storing the same URI again replaces the earlier document.
        documentMap.put(uri, document);
        
        m_Log.debug("Loading complete: " + uri);
    }
    
    public static Document lookup(String uri)
    {
        Document document = null;
        
        Map<String,Document> documentMap = m_Map.get();
        
        if (documentMap != null)
        {
            document = documentMap.get(uri);
        }
        
        return document;
    }
    
    public static void clear(String uri)
    {
        Map<String,Document> documentMap = m_Map.get();
        
        if (documentMap != null)
        {
            documentMap.remove(uri);
            
            m_Log.debug("URL removed: " + uri);
        }
    }
    
    /**
     * Each thread gets its own map, created by store on first use; entries leave only through
     * clear on the same thread.
     */
    private static ThreadLocal<Map<String,Document>> m_Map = 
                        new ThreadLocal<Map<String,Document>>();
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DocumentCache.class);
}
