/*
 * Builds the logical footer for a section footer chunk. A footer tied to its raw chunk is returned
 * even when the chunk is hidden. Only a visible chunk gets its size, colors, link fields and
 * layout flags copied and its children rendered into the footer.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ReportFooter;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.SectionFooter;

public class SectionFooterRenderer implements IChunkRenderer
	{
	@Override
	public BodyPart render(LogicalRenderContext context, Chunk ch) 
		{
		SectionFooter raw = (SectionFooter)ch;
		
		ReportFooter footer = new ReportFooter();
		footer.setRaw(raw);
		if (raw.isVisible())
			{
			// Width comes from the context's body width rather than the chunk, so the footer spans
			// the report body.
			footer.setWidth(context.getBodyWidth());
			footer.setHeight(raw.getHeight());
			footer.setBackgroundColor(raw.getBackgroundColor());
			
			// The link address, description and target each go through a fresh report substitution
			// before being stored.
			ReportSubstitution sub = new ReportSubstitution();
			String srcs, desc, tgt;
			srcs = ArgumentMap.substitute(raw.getURL(), sub);
			desc = ArgumentMap.substitute(raw.getURLDescription(), sub);
			tgt = ArgumentMap.substitute(raw.getURLTarget(), sub);
			footer.setURL(srcs);
			footer.setURLDescription(desc);
			footer.setURLTarget(tgt);
			
			footer.setTableOfContents(raw.isTableOfContents());
			footer.setKeepTogether(raw.isKeepTogether());
			footer.setVerticalAlign(raw.getVerticalAlign());
			footer.setCaption(raw.getCaption());

			context.renderChildren(raw, footer);

			// The level raised by the matching section header is lowered by the section renderer's
			// renderSectionFooter, after these children, whether or not this footer is rendered.
			if (raw.isTableOfContents())
				{
				footer.setTableOfContents(true);
				}
			}
		return footer;
		}

	protected ElxLoggerJ getLog()
		{
		return m_Log;
		}
	
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SectionFooterRenderer.class);
	}
