package com.alvator.report2.logical.model;

import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.PageSetupSAX;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.ParameterSAX;
import com.alvator.sax.BasicSAXDelegate;
import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
* Convenience class for wrapping LogicalReport SAX bean creation. Delegates
* to the appropriate child bean SAX class for Parameters, PageSetups and
* PageSequences.
*/
public class LogicalReportSAX extends BasicSAXDelegate
{
    private String m_Tag;										// Stored starting tag

    /**
    * Constructs a factory instance for Report elements
    */
    public LogicalReportSAX()
    {
        this("report");
    }

    /**
    * Constructs a factory instance for Report elements
    * @param tag Starting tag for this instance
    */
    public LogicalReportSAX(String tag)
    {
        m_Tag = tag;
        // A fresh LogicalReport is created per delegate instance, so one delegate instance must
        // not be reused to parse a second report.
        setLogicalReport(new LogicalReport());
    }

    /**
    * Retrieves the tag for this Delegate
    * @return Tag for this Delegate
    */
    public String getTag()
    {
        return m_Tag;
    }

    /**
    * Sets the parsed object
    * @param l Parsed object
    */
    protected void setLogicalReport(LogicalReport l)
    {
        m_LogicalReport = l;
    }

    /**
    * Retrieves the parsed object
    * @return Freshly parsed object
    */
    public Object getObject()
    {
        return m_LogicalReport;
    }

    protected void doStart(String tag, Attributes attrs)
    {
    	// Attributes are read only from the first occurrence of the start tag. A later tag with
    	// the same name falls through to the child checks and then to super.doStart.
    	if (!m_AttributesInitialized && tag.equals(m_Tag))
    		initAttributes(attrs);
    	else if (tag.equals("page-setup"))
    		m_Delegate = new PageSetupSAX("page-setup");
    	else if (tag.equals("param"))
    		m_Delegate = new ParameterSAX("param");
    	else if (tag.equals("page-sequence"))
    		m_Delegate = new PageSequenceSAX("page-sequence");
    	else
    		super.doStart(tag, attrs);
    }

	/**
	* Processes the attributes for the starting tag
	* @param attrs Attributes
	*/
	protected void initAttributes(Attributes attrs)
	{
	   m_LogicalReport.setPhase(attrs.getValue("Phase"));
	   m_LogicalReport.setCaption(attrs.getValue("Caption"));
	   m_LogicalReport.setModelName(attrs.getValue("Model_Name"));
	   m_LogicalReport.setName(attrs.getValue("Name"));
	   // If buildLocale gives null, the report's existing Locale is left unchanged.
	   Locale l = BeanUtil.buildLocale(attrs.getValue("Locale"));
	   if (l != null)
	       m_LogicalReport.setLocale(l); // Locale

	   m_LogicalReport.setRecordSource(attrs.getValue("Record_Source"));
	   m_LogicalReport.setPageHeaderFlags(attrs.getValue("Page_Header"));
	   m_LogicalReport.setPageFooterFlags(attrs.getValue("Page_Footer"));
	   String width = attrs.getValue("Width");
	   // An absent Width attribute leaves the current width unchanged. A value that is neither an
	   // integer nor an integer with a "pt" suffix sets 0. Only the "pt" form that still fails to
	   // parse is logged.
	   if (width != null) {
		   int w = 0;
		   try {
			   w = Integer.parseInt(width);
		   
		   } catch (NumberFormatException e1) { // could be points like 144pt
			   if (width.endsWith("pt")) {
			   	   String wdth = width.substring(0, width.length() - 2).trim();
			   	   try {
			   		   w = Integer.parseInt(wdth);
					   // Points to twips: 144pt becomes 144 * 20 = 2880.
					   w = w * 20; // equivalent twips
				   } catch (NumberFormatException e2) {
					   m_Log.error("Can't process Width : " + attrs.getValue("Width"));
				   }
			   }
		   }

	       m_LogicalReport.setWidth(w); // Width
	   }
	   
       String recordCnt = attrs.getValue("RecordCount");
       if (recordCnt != null) {
		   int rc = 0;
		   try {
			   rc = Integer.parseInt(recordCnt);
		   
		   } catch (NumberFormatException e1) { // a "pt" suffix is scaled by 20
			   if (recordCnt.endsWith("pt")) {
			   	   String r = recordCnt.substring(0, recordCnt.length() - 2).trim();
			   	   try {
			   		   rc = Integer.parseInt(r);
					   rc = rc * 20;
				   } catch (NumberFormatException e2) {
					   m_Log.error("Can't process RecordCount : " + attrs.getValue("RecordCount"));
				   }
			   }
		   }

	   m_LogicalReport.setRecordCount(rc); // RecordCount
       }

       // Looked up by its qualified name "xml:base", which matches how LogicalReportSAXOut writes
       // it.
       m_LogicalReport.setXmlBase(attrs.getValue("xml:base"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String localName)
    {
        // Each closing child tag takes the object built by the matching child delegate that
        // doStart installed, and adds it to the report.
        if (localName.equals("page-setup")) {
            PageSetup p = (PageSetup) m_Delegate.getObject();
            m_LogicalReport.addPageSetup(p);

        } else if (localName.equals("param")) {
            Parameter p = (Parameter) m_Delegate.getObject();
            m_LogicalReport.addParameter(p);

        } else if (localName.equals("page-sequence")) {
            PageSequence p = (PageSequence) m_Delegate.getObject();
            m_LogicalReport.addPageSequence(p);

        } else
            super.doEnd(localName);
    }


    protected LogicalReport m_LogicalReport;					// Stored Report
}
