/*
 * Renders report pages as plain character text for a line printer: positions are divided by a
 * fixed character cell size to map elements onto rows and columns. renderPage lays out header,
 * body and footer by advancing a running offset (m_X, m_Y), renderBody handles side-by-side
 * columns, and renderChunk places each text element into an LPTPage, which collects LPTLine
 * character rows. The page is then written row by row, with CR LF between rows and CR FF after the
 * last, and page number variables are refreshed for each page before any text is substituted.
 */
package com.alvator.report2.physical.lpt;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.IBody;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.physical.PhysicalRenderer;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.util.VariableSubstitution;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LPTRenderer extends PhysicalRenderer
{
    public LPTRenderer(RenderDetails i_Details) throws RenderException
    {
	// The superclass receives null; everything this renderer needs comes from the parameters read
	// below.
	super(null);

	try
	{
	    // Default cell size 150 by 300; either parameter that is absent or not numeric keeps its
	    // default, and any other failure is wrapped in a RenderException.
	    int w = 150, h = 300;
	    String parmValue = i_Details.getParameterValue("CharacterWidth");
	    String parmValue2 = i_Details.getParameterValue("CharacterHeight");
	    
	    try
	    {
		if (parmValue != null)
		    w = Integer.parseInt(parmValue);
	    }
	    catch(NumberFormatException e)
	    {
		// just use default
	    }
	    
	    try
	    {
		if (parmValue2 != null)
		    h = Integer.parseInt(parmValue2);
	    }
	    catch(NumberFormatException e)
	    {
		// just use default
	    }
	    
	    m_CharSize = new Dimension(w, h);
	}
	catch(Throwable e)
	{
	    throw new RenderException("LPTRenderer: " + e, e);
	}
    }
    
    /**
     * A fresh LPTPage and zero offsets are created for each call, so nothing carries over between
     * pages except the variable map.
     */
    public void renderPage(Page i_Page, OutputStream i_Stream) throws IOException
    {
	Map map = m_VariableSubstitution.getMap();
	m_PageNumber = Integer.toString(i_Page.getPageNumber());
	m_PageCount = Integer.toString(i_Page.getPageCount());
	map.put("#", m_PageNumber);
	map.put("##", m_PageCount);
	// For page 3 of 10, "@" becomes "3 of 10", while "#" and "##" hold "3" and "10".
	map.put("@", m_PageNumber + " of " + m_PageCount);

	m_Page = new LPTPage();
	m_X = 0;
	m_Y = 0;
	
	PageHeader pageHeader = i_Page.getPageHeader();
	if (pageHeader != null)
	{
	    renderChunk(pageHeader);
	    m_Y += pageHeader.getHeight();
	}    
	
	Body body = i_Page.getBody();
	if (body != null)
	{
	    renderBody(body);
	}
	
	// The footer is placed at whatever m_Y the header and body reached, not at a fixed page
	// bottom.
	PageFooter pageFooter = i_Page.getPageFooter();
	if (pageFooter != null)
	{
	    renderChunk(pageFooter);
	    m_Y += pageFooter.getHeight();
	}

	m_Page.write(i_Stream);
    }
    

    /**
     * Ordinary parts stack downward by height plus spacing, and for Columns every column starts at
     * the same m_Y while m_X moves right by each column's width plus spacing.
     */
    private void renderBody(IBody i_Body)
    {
	Iterator it = i_Body.getBodyPartList().iterator();
	while(it.hasNext())
	{
	    BodyPart bodyPart = (BodyPart) it.next();
	    if (bodyPart instanceof Columns)
	    {
		Columns columns = (Columns)bodyPart;
		
		int ySave = m_Y;
		int ymax = ySave;
		
		int columnCount = columns.getColumnCount();
		for(int i=0; i< columnCount; i++)
		{
		    Column column = columns.getColumn(i);
		    renderBody(column);
		    m_X += column.getWidth() + column.getSpaceAfter();
		    // Track the tallest column so the following part starts below all of them; m_X then
		    // returns to 0.
		    ymax = Math.max(ymax, m_Y);
		    m_Y = ySave;
		}
		
		m_X = 0;
		m_Y = ymax;
	    }
	    else
	    {
		renderChunk(bodyPart);
		m_Y += bodyPart.getHeight() + bodyPart.getSpaceAfter();
	    }
	}
    }

    /**
     * Text elements are placed relative to the current offset, nested holders are walked
     * recursively, and any other element kind is skipped.
     */
    private void renderChunk(ILogicalElementHolder i_Holder)
    {
	Iterator it = i_Holder.getLogicalElementList().iterator();
	while(it.hasNext())
	{
	    LogicalElement element = (LogicalElement) it.next();
	    if (element instanceof Text)
	    {
		Text text = (Text)element;
		int left = text.getLeft();
		int top = text.getTop();
		int width = text.getWidth();
		String string = text.getText();
		string = substituteVariables(string);
		m_Page.addLine(string, m_X + left, m_Y + top, width, text.getTextAlign());
	    }
	    else if (element instanceof ILogicalElementHolder)
	    {
		ILogicalElementHolder holder = (ILogicalElementHolder)element;
		renderChunk(holder);
	    }
	}
    }
    
    /**
     * The page number and count placeholders are replaced first, then the general variable map is
     * applied.
     */
    private String substituteVariables(String i_String)
    {
	String s = StringUtil.findAndReplace(i_String, RenderConstants.PAGE_NUMBER_STRING, m_PageNumber);
	s = StringUtil.findAndReplace(s, RenderConstants.PAGE_COUNT_STRING, m_PageCount);
	s = m_VariableSubstitution.substitute(s);				
	return s;
    }
    
    protected VariableSubstitution m_VariableSubstitution = new VariableSubstitution();
    
    protected Dimension m_CharSize;
    
    protected String m_LineFeed = new String(new char[]{'\r','\n'});
    /**
     * Carriage return plus form feed, written once after the page's last row.
     */
    protected String m_FormFeed = new String(new char[]{'\r','\f'});
    
    private LPTPage m_Page;
    protected int m_X = 0, m_Y = 0;
    protected String m_PageNumber;
    protected String m_PageCount;
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LPTRenderer.class);

    private class LPTPage
    {

	/**
	 * Pixel positions become character cells: with width 150, x = 450 lands in column 3, and a
	 * 1500-wide box holds 10 characters.
	 */
	public void addLine(String i_Text, int i_X, int i_Y, int i_Width, String i_Alignment)
	{
	    LPTLine line = getLine(i_Y / m_CharSize.height);
	    int x1 = i_X / m_CharSize.width;
	    int len = i_Text.length();
	    int size = i_Width / m_CharSize.width;

	    if ("Left".equals(i_Alignment))
	    {
		if (len > size)
		    i_Text = i_Text.substring(0, size);
		line.putString(i_Text, x1);
	    }
	    else if ("Right".equals(i_Alignment))
	    {
		if (len > size)
		{
		    // Keep the last size characters; otherwise pad on the left, e.g. 4 characters in a
		    // 10-cell box start at x1 + 6.
		    i_Text = i_Text.substring(len - size);
		    len = size;
		}
		line.putString(i_Text, x1 + size - len);
	    }
	    else if ("Center".equals(i_Alignment))
	    {
		if (len > size)
		{
		    // An over-long string loses equal amounts from both ends, e.g. 14 characters in 10
		    // cells keep substring(2, 12).
		    int start = (len - size)/2;
		    i_Text = i_Text.substring(start, start + size);
		}
		else if (len < size)
		{
		    x1 += (size - len)/2;
		}
		line.putString(i_Text, x1);
	    }
	    else
	    {
		// Any other alignment value, including justify, is logged and its text dropped.
		m_Log.warn("Unsupported alignment: " + i_Alignment);
	    }

	}
	
	public void write(OutputStream i_OS) throws IOException
	{
	    Iterator it = m_Lines.iterator();
	    while(it.hasNext())
	    {
		LPTLine line = (LPTLine) it.next();
		char[] buffer = line.getChars();
		// Each char goes through OutputStream.write(int), which writes only its low 8 bits.
		for(int i=0; i<buffer.length; i++)
		    i_OS.write(buffer[i]);
		
		// Separators go only between rows, so the last row is followed by the form feed alone;
		// empty rows still produce a bare line feed.
		if (it.hasNext())
		{
		    int sz = m_LineFeed.length();
		    for(int i=0; i<sz; i++)
			i_OS.write(m_LineFeed.charAt(i));
		}
	    }

	    int sz = m_FormFeed.length();
	    for(int i=0; i<sz; i++)
		i_OS.write(m_FormFeed.charAt(i));
	}

	/**
	 * Missing rows up to the index are created empty, so rows skipped by the layout still appear
	 * as blank lines.
	 */
	private LPTLine getLine(int i_Index)
	{
	    while(i_Index >= m_Lines.size())
	    {
		m_Lines.add(new LPTLine());
	    }
	    return (LPTLine) m_Lines.get(i_Index); 
	}

	private List m_Lines = new ArrayList();
    }

    private static class LPTLine
    {
	/**
	 * Grows the row to fit, padding any gap before the index with spaces, then overwrites; later
	 * text on the same cells replaces earlier text, and characters beyond the new string are kept.
	 */
	public void putString(String i_String, int i_Index)
	{
	    int strlen = i_String.length();
	    if (m_Line.length < i_Index + strlen)
	    {
		char[] newLine = new char[i_Index + strlen];
		for(int i=0; i<m_Line.length; i++)
		{
		    newLine[i] = m_Line[i];
		}
		
		for(int i=m_Line.length;  i<i_Index; i++)
		{
		    newLine[i] = ' ';
		}

		m_Line = newLine;
	    }
	    
	    for(int i=0; i<strlen; i++)
	    {
		m_Line[i_Index+i] = i_String.charAt(i);
	    }
	}
	
	public char[] getChars()
	{
	    // Returns the row's own array, not a copy.
	    return m_Line;
	}
	
	private char[] m_Line = new char[0];
    }
}
