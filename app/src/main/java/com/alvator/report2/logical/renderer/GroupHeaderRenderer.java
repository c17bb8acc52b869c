/*
 * Turns a raw group header chunk into a logical group header, copying size, colour, paging and
 * link settings and rendering its children into it. When the header takes part in the table of
 * contents, it records the context's current TOC level and then raises that level, so later
 * headers nest one level deeper. An invisible header yields null, and the TOC level is then left
 * unchanged.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.GroupHeader;

public class GroupHeaderRenderer implements IChunkRenderer {
  
  public BodyPart render(LogicalRenderContext aContext, Chunk aChunk) {
    GroupHeader rawGH = (GroupHeader) aChunk;
    if (rawGH.isVisible()) {
      com.alvator.report2.logical.model.GroupHeader result =
        new com.alvator.report2.logical.model.GroupHeader();
        
      result.setRaw(rawGH);
      result.setWidth(aContext.getColumnWidth());
      result.setHeight(rawGH.getHeight());
      result.setBackgroundColor(rawGH.getBackgroundColor());
      result.setKeepTogether(rawGH.isKeepTogether());
      result.setKeepWithNext(rawGH.isKeepWithNext());
      // Only the first repeat of a header (repeat number 1) can produce a TOC entry, and repeated
      // copies get false, so a group adds at most one entry.
      result.setTableOfContents(rawGH.getRepeatNo() == 1? rawGH.isTableOfContents(): false);

      ReportSubstitution subst = new ReportSubstitution();    
      String url = ArgumentMap.substitute(rawGH.getURL(), subst);
      String urlDescription = ArgumentMap.substitute(rawGH.getURLDescription(), subst);
      String urlTarget = ArgumentMap.substitute(rawGH.getURLTarget(), subst);
      result.setURL(url);
      result.setURLDescription(urlDescription);
      result.setURLTarget(urlTarget);

      result.setRepeatSection(rawGH.isRepeatSection());
      
      result.setForceNewPage(rawGH.getForceNewPage());
      if (result.isTableOfContents()) {
        String tocTitle = TOCElementRenderer.processControlSource(aContext, rawGH);
        result.setTOCTitle(tocTitle);
        // The level is read before incTOCLevel, so this header takes the outer level: with a
        // context level of 0 the entry gets 0 and the context moves to 1.
        result.setTOCLevel(aContext.getTOCLevel());
        aContext.incTOCLevel();
      }
      result.setCaption(rawGH.getCaption());
      result.setVerticalAlign(rawGH.getVerticalAlign());
    
      aContext.renderChildren(rawGH, result);
      return result;
    }
    return null;
  }
  
  /////// P R O T E C T E D ///////
  
  protected ElxLoggerJ getLog() { 
    return m_Log; 
  }
  
  /////// P R I V A T E ///////
  
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GroupHeaderRenderer.class);
}
