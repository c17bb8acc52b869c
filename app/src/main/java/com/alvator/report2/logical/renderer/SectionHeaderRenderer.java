/*
 * Builds the logical header for a section header chunk, returning null when the chunk is hidden. A
 * visible header copies size, color, link and layout settings. When it is marked for the table of
 * contents, it takes a title and the current level before raising that level, and then renders its
 * children.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ReportHeader;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.SectionHeader;

public class SectionHeaderRenderer implements IChunkRenderer
	{
	@Override
	public BodyPart render(LogicalRenderContext context, Chunk ch) 
		{
		SectionHeader raw = (SectionHeader)ch;
		if (raw.isVisible())
			{
			ReportHeader header = new ReportHeader();
			header.setRaw(raw);
			header.setWidth(context.getBodyWidth());
			header.setHeight(raw.getHeight());
			
			header.setBackgroundColor(raw.getBackgroundColor());
			// Each link field is expanded through a fresh report substitution before being stored
			// on the header.
			ReportSubstitution sub = new ReportSubstitution();
			String srcs, desc, tgt;
			srcs = ArgumentMap.substitute(raw.getURL(), sub);
			desc = ArgumentMap.substitute(raw.getURLDescription(), sub);
			tgt = ArgumentMap.substitute(raw.getURLTarget(), sub);			
			header.setURL(srcs);
			header.setURLDescription(desc);
			header.setURLTarget(tgt);
			
			header.setKeepTogether(raw.isKeepTogether());
			header.setKeepWithNext(raw.isKeepWithNext());
			header.setVerticalAlign(raw.getVerticalAlign());
			header.setCaption(raw.getCaption());
			if (raw.isTableOfContents())
				{
				header.setTableOfContents(true);
				String title = TOCElementRenderer.processControlSource(context, raw);
				header.setTOCTitle(title);
				// The level is read before incTOCLevel, so the header gets the current level and
				// its children, rendered afterwards, run at the next one.
				header.setTOCLevel(context.getTOCLevel());
				context.incTOCLevel();
				}
			
			context.renderChildren(raw, header);
			
			return header;
			}
		return null;
		}

	protected ElxLoggerJ getLog()
		{
		return m_Log;
		}
	
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SectionHeaderRenderer.class);
	}
