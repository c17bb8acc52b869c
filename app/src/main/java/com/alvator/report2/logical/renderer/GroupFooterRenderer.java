package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.GroupFooter;

/**
 * Builds the logical footer for a group chunk; the TOC level GroupHeaderRenderer raises is lowered
 * by StreamedSectionRenderer.renderGroupFooter.
 */
public class GroupFooterRenderer implements IChunkRenderer {
  
  public BodyPart render(LogicalRenderContext aContext, Chunk aChunk) {
    GroupFooter rawGF = (GroupFooter) aChunk;
    com.alvator.report2.logical.model.GroupFooter result =
      new com.alvator.report2.logical.model.GroupFooter();
      
    // Raw is set even when hidden, so callers always get a non-null part that still links to its
    // design chunk.
    result.setRaw(rawGF);
    if (rawGF.isVisible()) {
      result.setWidth(aContext.getColumnWidth());
      result.setHeight(rawGF.getHeight());
      result.setBackgroundColor(rawGF.getBackgroundColor());
      
      ReportSubstitution subst = new ReportSubstitution();
      String url = ArgumentMap.substitute(rawGF.getURL(), subst);
      String urlDescription = ArgumentMap.substitute(rawGF.getURLDescription(), subst);
      String urlTarget = ArgumentMap.substitute(rawGF.getURLTarget(), subst);
      result.setURL(url);
      result.setURLDescription(urlDescription);
      result.setURLTarget(urlTarget);
      
      result.setKeepTogether(rawGF.isKeepTogether());
      result.setKeepWithNext(rawGF.isKeepWithNext());
      result.setForceNewPage(rawGF.getForceNewPage());
      result.setCaption(rawGF.getCaption());
      
      result.setVerticalAlign(rawGF.getVerticalAlign());

      // Children render before the TOC level drops, so they still see the group's level.
      aContext.renderChildren(rawGF, result);
      // The TOC level raised by the matching header is lowered by
      // StreamedSectionRenderer.renderGroupFooter, whether or not this footer is rendered.
      if (rawGF.isTableOfContents()) {
        result.setTableOfContents(true);
      }
    }
    return result;
  }
  
  /////// P R O T E C T E D ///////
  
  protected ElxLoggerJ getLog() { 
    return m_Log; 
  }
  
  /////// P R I V A T E ///////
  
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GroupFooterRenderer.class);
}
