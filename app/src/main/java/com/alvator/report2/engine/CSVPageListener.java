package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Empty;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.util.ByteCounterOutputStream;
import com.alvator.util.FileUtil;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CSVPageListener implements PageListener {

    /**
     * Vertical distance, in the units of getTop, under which elements count as one CSV row.
     */
    public static final int TOLERANCE = 20;
    
    /**
     * Creates a CSVPageListener writing to the given result
     */  
    public CSVPageListener(Result result) {
	m_Result = result;
    }
    /**
     * Method startReport
     *
     * @param source the page source
     * @exception RenderException if the processing of the source throws an error
     */
    public void startReport(PageSource source)
	throws RenderException {
	m_LogicalReport = source.getLogicalReport();
    }
    /**
     * Method initWriter
     */
    private void initWriter() {
	
	try {
	    String encoding = "UTF-8";
	    RenderDetails renderDetails = m_LogicalReport.getRenderDetails("text/csv");
	    if (renderDetails != null) {
		encoding = renderDetails.getParameterValue("Encoding", encoding);
		m_Separator = renderDetails.getParameterValue("Separator", m_Separator);
		if ("Tab".equals(m_Separator)) {
		    m_Separator = "\t";   
		}
		if ("Semicolon".equals(m_Separator)) {
		    m_Separator = ";";   
		}
		if ("Colon".equals(m_Separator)) {
		    m_Separator = ":";   
		}
		if ("Comma".equals(m_Separator)) {
		    m_Separator = ",";   
		}
		if ("Space".equals(m_Separator)) {
		    m_Separator = " ";   
		}
		m_Qualifier = renderDetails.getParameterValue("Qualifier", m_Qualifier);
		if ("None".equals(m_Qualifier)) {
		    m_Qualifier = null;   
		}
	    }

	    ByteCounterOutputStream byteCounterOutputStream = new ByteCounterOutputStream(m_Result.getOutputStream());

	    m_Writer = new java.io.PrintWriter(new OutputStreamWriter(byteCounterOutputStream, encoding));
	    // The BOM is written only for UTF-8, and only when that system property exists, whatever
	    // its value.
	    if ("UTF-8".equals(encoding) && (System.getProperty("com.alvator.report.csv.utf8.bom") != null)) {
		// UTF-8 byte order mark
		m_Writer.write(0xFEFF);
	    }
	}
	catch (Throwable t) {
	    throw new RenderException("Can't start report: " + t, t);
	}
    }
    /**
     * Method startPageSequence
     *
     * @exception RenderException if an error occurs during rendering
     */
    public void startPageSequence(PageSequence pageSequence)
	throws RenderException {
    }

    /**
     * Method addPage
     *
     * @exception RenderException if an error occurs during rendering
     */
    public void addPage(Page page)
	throws RenderException {
	// startReport must run first, since initWriter reads m_LogicalReport.
	if (m_Writer == null) {
	    initWriter();
	}
	Iterator bodyPartIterator = page.getBody().getBodyPartIterator();
	while (bodyPartIterator.hasNext()) {
	    outputBodyPart((BodyPart)bodyPartIterator.next(), m_Writer, m_Separator, m_Qualifier);
	}
    }
    /**
     * Method endPageSequence
     *
     * @exception RenderException if an error occurs during rendering
     */
    public void endPageSequence(PageSequence pageSequence)
	throws RenderException {
    }
    /**
     * Method endReport
     *
     * @param source the page source
     * @exception RenderException if the processing of the source throws an error
     */
    public void endReport(PageSource source)
	throws RenderException {

	// The writer is created only by addPage, so a report with no pages never writes the BOM or any
	// output.
	FileUtil.close(m_Writer);
	m_Result = null;
	m_Writer = null;
    }
    /**
     * Groups elements into rows by top position, then writes one separated line per row ending in
     * CRLF. A qualifier inside the text is doubled; without a qualifier, a text holding the separator,
     * a double quote or a line break is put in double quotes, its double quotes doubled.
     */
    protected void outputBodyPart(BodyPart bodyPart, PrintWriter writer, String separator, String qualifier) {
	List elements = new java.util.ArrayList();
	Iterator iterator = bodyPart.getLogicalElementIterator();
	while (iterator.hasNext()) {
	    addToList(elements, (LogicalElement)iterator.next());
	}

	if (elements.size() > 0) {
	    Collections.sort(elements, new YOrdering());
	    // Within each row, order the elements by left.
	    Comparator leftOrdering = new Comparator() {
		public int compare(Object object0, Object object1) {
		    int left0 = ((LogicalElement)object0).getLeft();
		    int left1 = ((LogicalElement)object1).getLeft();
		    return (left0 < left1) ? -1 : ((left0 > left1) ? 1 : 0);
		}
	    };
	    int rowStart = 0;
	    for (int i = 1; i <= elements.size(); i++) {
		if ((i == elements.size()) || !withinTolerance(((LogicalElement)elements.get(rowStart)).getTop(), ((LogicalElement)elements.get(i)).getTop())) {
		    Collections.sort(elements.subList(rowStart, i), leftOrdering);
		    rowStart = i;
		}
	    }
	    // Rows start at the first element's top; an element starts a new row once it lies
	    // TOLERANCE or more from the top that began the current row. With tops 0, 15 and 30, the
	    // row breaks at 30.
	    int lastTop = ((LogicalElement)elements.get(0)).getTop();
	    iterator = elements.iterator();
	    List list = new ArrayList();
	    StringBuffer line = new StringBuffer();
	    list.add(line);
	    boolean firstElement = true;
	    while (iterator.hasNext()) {
		Object element = iterator.next();
		if (element instanceof Text) {
		    Text text = (Text)element;
		    int top = text.getTop();
		    lastTop = Math.min(lastTop, top);
		    if (!withinTolerance(lastTop, top)) {
			lastTop = top;
			line = new StringBuffer();
			list.add(line);
			firstElement = true;
		    }
		    if (!firstElement) {
			line.append(separator);   
		    }
		    if (qualifier != null) {
			line.append(qualifier);   
		    }
		    line.append(escape(text.getText(), separator, qualifier));
		    if (qualifier != null) {
			line.append(qualifier);   
		    }
		    firstElement = false;
		}
		else if (element instanceof Empty) {
		    // An empty cell keeps its column: just the separator, or a pair of qualifiers.
		    Empty empty = (Empty)element;
		    int top = empty.getTop();
		    lastTop = Math.min(lastTop, top);
		    if (!withinTolerance(lastTop, top)) {
			lastTop = top;
			line = new StringBuffer();
			list.add(line);
			firstElement = true;
		    }
		    if (!firstElement) {
			line.append(separator);   
		    }
		    if (qualifier != null) {
			line.append(qualifier);   
		    }
		    if (qualifier != null) {
			line.append(qualifier);   
		    }
		    firstElement = false;
		}
	    }
	    iterator = list.iterator();
	    while (iterator.hasNext()) {
		line = (StringBuffer)iterator.next();
		writer.print(line.toString());
		writer.print("\r\n");
	    }
	}
    }
    /**
     * Method escape
     *
     * @return the text as it goes into the CSV field
     */
    private static String escape(String text, String separator, String qualifier) {
	if (text == null) {
	    return text;
	}
	if (qualifier != null) {
	    return text.replace(qualifier, qualifier + qualifier);
	}
	if (text.contains(separator) || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
	    return "\"" + text.replace("\"", "\"\"") + "\"";
	}
	return text;
    }
    /**
     * Collects the text and empty elements, descending into element holders
     */
    private void addToList(List list, LogicalElement element) {
	if (element instanceof ILogicalElementHolder) {
	    Iterator iterator = ((ILogicalElementHolder)element).getLogicalElementIterator();
	    while (iterator.hasNext()) {
		addToList(list, (LogicalElement)iterator.next());
	    }
	}
	else if (element instanceof Text) {
	    list.add(element);
	}
	else if (element instanceof Empty) {
	    list.add(element);
	}
    }
    /**
     * Method withinTolerance
     *
     * @return boolean
     */
    static boolean withinTolerance(int top0, int top1) {
	// Open interval: a difference of exactly TOLERANCE counts as a different row.
	return ((top1 > (top0 - TOLERANCE)) && (top1 < (top0 + TOLERANCE)));
    }
    /**
     * Orders by top, and by left for equal tops.
     */
    private static class YOrdering implements Comparator {

	/**
	 * Method compare
	 *
	 * @return int
	 */
	public int compare(Object object0, Object object1) {
	    LogicalElement element0 = (LogicalElement)object0;
	    LogicalElement element1 = (LogicalElement)object1;
	    int top0 = element0.getTop();
	    int top1 = element1.getTop();
            
	    if (top0 == top1) {
		int left0 = element0.getLeft();
		int left1 = element1.getLeft();
		if (left0 < left1) {
		    return -1;
		}
		if (left0 > left1) {
		    return 1;
		}
		return 0;
	    }

	    if (top0 < top1) {
		return -1;
	    }
	    if (top0 > top1) {
		return 1;
	    }
	    return 0;
	}
        
	/**
	 * Method equals
	 *
	 * @return boolean
	 */
	public boolean equals(Object object) {
	    // Every YOrdering compares the same way, so any two are equal.
	    return (object instanceof YOrdering);
	}
    }
    private String m_Separator = ","; // separate values with comma
    private String m_Qualifier = null; // optionally surround values with a qualifier

    private PrintWriter m_Writer;
    private Result m_Result;
    private LogicalReport m_LogicalReport;
}
