/*
 * Base rendering state for one horizontal slice of a page. It holds the renderer, the page and a
 * font-measurer factory, expands page number and page count placeholders in text, and hands each
 * logical element back to the renderer with itself as the context. The constructor computes
 * m_HShift, the twip distance to horizontal page hPageNo, counting from 1. Subclasses such as
 * GraphicalRenderContext apply this shift to their drawing origin and supply getOffset.
 */
package com.alvator.report2.physical;

import com.alvator.arch.MimeType;
import com.alvator.arch.StringUtil;
import com.alvator.graphics.font.AWTFontMeasurerFactory;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.graphics.font.IFontMeasurerFactory;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.RenderContext;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.util.VariableSubstitution;

import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generic render context
 * 
 */

public abstract class PhysicalRenderContext extends RenderContext {

	public PhysicalRenderContext(PhysicalRenderer renderer, int hPageNo, Page page, Map<String, Object> context) {
		super(context);
		m_Renderer = renderer;
		m_FontMeasurerFactory = new AWTFontMeasurerFactory();
		m_Page = page;
		m_HPageNo = hPageNo;
		// This must run after m_Page is assigned, because it reads the page number and page count
		// from it.
		buildVariableSubstitution();
		PageSetup pageSetup = page.getPageSetup();
		int leftTwips = pageSetup.getLeft();
		int rightTwips = pageSetup.getRight();
		// Each slice spans the width inside the margins; for example, width 12240 with 1440
		// margins on both sides and hPageNo 3 gives 9360 × 2 = 18720 twips, while hPageNo 1 gives
		// 0.
		m_HShift = (pageSetup.getWidth() - leftTwips - rightTwips) * (m_HPageNo - 1);
	}
	
	public RenderDetails getRenderDetails(MimeType mimeType) {
		return m_Renderer.getRenderDetails(mimeType);
	}
	
	public Page getPage() {
		return m_Page;
	}
	
	public int getHShift() {
		return m_HShift;
	}
	
	public abstract Point getOffset();
	
	public String substituteVariables(String s) {
		// The renderer's two page placeholder constants are replaced first, and then the map of #,
		// ## and @ is applied to the result.
		String s2 = StringUtil.findAndReplace(s, RenderConstants.PAGE_NUMBER_STRING, m_PageNumber);
		s2 = StringUtil.findAndReplace(s2, RenderConstants.PAGE_COUNT_STRING, m_PageCount);
		return m_VariableSubstitution.substitute(s2);
	}
	
	public void render(Iterator<LogicalElement> it) {	
		while (it.hasNext()) {
			LogicalElement logicalElement = it.next();
			// Elements are rendered one at a time in iterator order, each with this same context.
			m_Renderer.render2(this, logicalElement);
		}
	}
	
	public IFontMeasurer getFontMeasurer(Font font) {
		return m_FontMeasurerFactory.getInstance(font);
	}
	
	/**
	 * This does nothing here; GraphicalRenderContext overrides it to undo its translation before
	 * calling it.
	 */
	@Override
	public void dispose() {
	}
	
	protected void buildVariableSubstitution() {
		Map<String, String> map = new HashMap<String, String>();
		m_PageNumber = Integer.toString(m_Page.getPageNumber());
		m_PageCount = Integer.toString(m_Page.getPageCount());
		map.put("#", m_PageNumber);
		map.put("##", m_PageCount);
		// For page 3 of 10, "@" expands to "3 of 10".
		map.put("@", m_PageNumber + " of " + m_PageCount);
		m_VariableSubstitution = new VariableSubstitution(map);				
	}
		
	protected PhysicalRenderer m_Renderer;
	protected IFontMeasurerFactory m_FontMeasurerFactory;
	protected Page m_Page;
	protected String m_MimeType;
	protected VariableSubstitution m_VariableSubstitution;
	protected int m_HPageNo;
	protected int m_HShift;
	protected String m_PageNumber;
	protected String m_PageCount;
	
}
