/*
 * Prepares a page for physical rendering onto an IGlint: the constructor writes the page header
 * from the page setup, optionally paints the page white, then shifts the origin left by the
 * inherited horizontal shift. dispose undoes that shift and flushes only when the context got its
 * IGlint from an Eye. Page number and count substitutions are built so that an unknown total can
 * be written as a placeholder character tied to a string id.
 */
package com.alvator.glint;

import com.alvator.report2.logical.model.Page;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.PhysicalRenderer;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.util.VariableSubstitution;
import com.alvator.ui.StandardColor;

import java.awt.Point;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GlintRenderContext extends PhysicalRenderContext implements GraphicsCodes
{
	protected IGlint m_Glint;
	protected boolean m_FlushGlint;
	protected IGlint.StringId m_TotalId;

	public GlintRenderContext(PhysicalRenderer panel, int decoratorId, Page page, Eye eye, Map<String, Object> contextMap) throws IOException
	{
		// The IGlint comes from eye.newPage(), so this context owns the flush; contexts handed an
		// IGlint leave flushing to the caller.
		this(panel, decoratorId, page, eye.newPage(), contextMap);
		m_FlushGlint = true;
	}

	public GlintRenderContext(PhysicalRenderer panel, int decoratorId, Page page, Eye eye, Map<String, Object> contextMap, boolean clear) throws IOException
	{
		this(panel, decoratorId, page, eye.newPage(), contextMap, clear);
		m_FlushGlint = true;
	}

	public GlintRenderContext(PhysicalRenderer panel, int decoratorId, Page page, IGlint glint, Map<String, Object> contextMap)
	{
		this(panel, decoratorId, page, glint, contextMap, true);
	}

	public GlintRenderContext(PhysicalRenderer panel, int decoratorId, Page page, IGlint glint, Map<String, Object> contextMap, boolean clear)
	{
		super(panel, decoratorId, page, contextMap);
		PageSetup pageSetup = page.getPageSetup();

		m_Glint = glint;
		int width = pageSetup.getWidth();
		int height = pageSetup.getHeight();
		// 1 = portrait, 2 = landscape
		int orientation = "Portrait".equals(pageSetup.getOrientation()) ? 1 : 2;
		// init runs before the clear and the shift because it writes the header; on a GlintOutput
		// already initialised it writes nothing.
		m_Glint.init(width, height, orientation);

		// The white rectangle uses Pen.NONE and covers the page before the origin shift, so it
		// starts at 0, 0. The shift then moves origin x by -m_HShift, e.g. 100 gives -100, and
		// dispose moves it back.
		if (clear) {
			m_Glint.drawRect(m_Glint.definePen(Pen.NONE), m_Glint.defineColor(Color.WHITE), 0, 0, width, height);
		}

		// Horizontal shift

		m_Glint.offsetOrigin(-m_HShift, 0);
	}

	public IGlint getGlint()
	{
		return m_Glint;
	}

	public Color lookupGlintColor(String name)
	{
		return Color.newInstance(StandardColor.lookup(name));
	}

	public void setTotalId(IGlint.StringId totalId)
	{
		m_TotalId = totalId;
		// A null id only clears the field; the existing substitution is not rebuilt.
		if (totalId != null) {
			buildVariableSubstitution();
		}
	}

	public void dispose()
	{
		// Restore horizontal shift

		m_Glint.offsetOrigin(m_HShift, 0);

		// Only contexts created from an Eye flush here.
		if (m_FlushGlint) {
			m_Glint.flush();
		}

		super.dispose();
	}

	// ----- Utilities -----

	@Override
	public Point getOffset()
	{
		return new Point(m_Glint.getOriginX(), m_Glint.getOriginY());
	}

	@Override
	protected void buildVariableSubstitution()
	{
		Map<String, String> variableMap = new HashMap<String, String>();
		m_PageNumber = Integer.toString(m_Page.getPageNumber());
		// With id 3 and a page count of 0, m_PageCount becomes the single char 57347, and "@" maps
		// to the page number, " of ", then that char.
		if (m_Page.getPageCount() == 0 && m_TotalId != null) {
			// Unknown total: encode the string id as a private-use character placeholder
			int c = 57344 + m_TotalId.id;
			m_PageCount = new String(new char[] { (char)c });
		} else {
			m_PageCount = Integer.toString(m_Page.getPageCount());
		}
		variableMap.put("#", m_PageNumber);
		variableMap.put("##", m_PageCount);
		variableMap.put("@", m_PageNumber + " of " + m_PageCount);
		m_VariableSubstitution = new VariableSubstitution(variableMap);
	}
}
