/*
 * Converts a raw detail chunk into a logical Detail body part, or returns null when the detail is
 * not visible. The logical detail copies size, background, pagination flags, caption and vertical
 * alignment from the raw detail. Its width comes from the render context and the space after it
 * from the page setup's row spacing. URL, description and target are passed through report
 * substitution before they are stored. Children are rendered into the new part only after all of
 * its own properties are set.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.Detail;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Section;

public class DetailRenderer implements IChunkRenderer {

	//----------------------------------------------------------------------
	//	Member data
	//----------------------------------------------------------------------

	private static ElxLoggerJ  m_Log = ElxLoggerJ.getLogger(DetailRenderer.class);

	//----------------------------------------------------------------------
	//	Logging
	//----------------------------------------------------------------------

	protected ElxLoggerJ getLog() {
		return m_Log;
	}

	//----------------------------------------------------------------------
	//	Construction
	//----------------------------------------------------------------------

	public DetailRenderer() {

	}

	//----------------------------------------------------------------------
	//	Implementation of IChunkRenderer
	//----------------------------------------------------------------------

	public BodyPart render(LogicalRenderContext context, Chunk chunkIn) {
		// The cast assumes the caller routes only Detail chunks here; any other chunk type throws
		// ClassCastException.
		Detail detail = (Detail)chunkIn;

		if (detail.isVisible()) {
			Section section = detail.getSection();
			// The page setup is looked up on the raw report by the section's page setup reference;
			// it is used only for the row spacing below.
			PageSetup setup = section.getRawReport().getPageSetup(section.getPageSetup());

			com.alvator.report2.logical.model.Detail logicalDetail = new com.alvator.report2.logical.model.Detail();
			
			logicalDetail.setRaw(detail);
			// Width is taken from the context's current column width, not from the raw detail.
			logicalDetail.setWidth(context.getColumnWidth());
			logicalDetail.setHeight(detail.getHeight());
			logicalDetail.setBackgroundColor(detail.getBackgroundColor());
			
			logicalDetail.setKeepTogether(detail.isKeepTogether());
			logicalDetail.setKeepWithNext(detail.isKeepWithNext());
			logicalDetail.setTableOfContents(detail.isTableOfContents());
			
			// One substitution object serves all three URL strings, so they are resolved against
			// the same substitution source.
			ReportSubstitution globalSub = new ReportSubstitution();
			String url = ArgumentMap.substitute(detail.getURL(), globalSub);
			String urlDescription = ArgumentMap.substitute(detail.getURLDescription(), globalSub);
			String urlTarget = ArgumentMap.substitute(detail.getURLTarget(), globalSub);
			
			logicalDetail.setURL(url);
			logicalDetail.setURLDescription(urlDescription);
			logicalDetail.setURLTarget(urlTarget);
			
			if(detail.isTableOfContents())
			{
				// Title and level are set only for table-of-contents details; other details leave
				// them at the model defaults.
				logicalDetail.setTOCTitle(TOCElementRenderer.processControlSource(context, detail));
				logicalDetail.setTOCLevel(context.getTOCLevel());
			}
			
			logicalDetail.setCaption(detail.getCaption());

			logicalDetail.setSpaceAfter(setup.getRowSpacing());
			
			logicalDetail.setVerticalAlign(detail.getVerticalAlign());
			
			// The context renders the raw detail's children into logicalDetail, so it must be
			// fully configured before this call.
			context.renderChildren(detail, logicalDetail);
			
			return logicalDetail;
		}

		// Null marks a hidden detail, and callers must allow for it.
		return null;
	}
}
