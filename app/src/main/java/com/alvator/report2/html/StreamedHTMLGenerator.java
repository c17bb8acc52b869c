package com.alvator.report2.html;

import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.raw.model.PageSetup;

import java.io.IOException;
import java.util.Iterator;

/**
 * HTML generator that creates a streamed version of an HTML report. All pages
 * are rendered into a single HTML page, which is written out when the report ends.
 *
 */
public class StreamedHTMLGenerator extends HTMLGenerator
   {
   public StreamedHTMLGenerator(final LogicalReport logicalReport,
                                final IOutputter outputter)
      {
      super(logicalReport, outputter, new StreamedHTMLNavigator());
      }
   
   @Override
   protected TOCBuilder createTOCBuilder()
      {
      // A null TOC builder means this generator builds no table of contents.
      return null;
      }
   
   @Override
   protected void startPage(final Page page,
                            final HTMLPage current)
      {
      final HTMLElement container;
      final PageSetup pageSetup;
      final Iterator bodyPartIterator;
      int pageSize;
      
      if(m_BackgroundDiv == true)
         {
         container = current.pushBody("div");
         pageSetup = page.getPageSetup();

         /*
          * Initialize the page size and offset by the top margin
          */
         pageSize = pageSetup.getTop();
         /*
          * Iterate over all the body parts and add their heights to the total
          */
         bodyPartIterator = page.getBody().getBodyPartIterator();
         while(bodyPartIterator.hasNext())
            {
            final BodyPart oc;
            
            oc = (BodyPart)bodyPartIterator.next();
            // Each body part adds its top offset plus its height, in the source units, not pixels.
            pageSize += oc.getTop() + oc.getHeight();
            }
         /*
          * Add the bottom margin and set the style of the container
          */
         pageSize += pageSetup.getBottom();
         container.addStyle(m_StyleBuilder.getStreamedStyle(page, pageSize));
         container.addAttribute("class", "pagesize");
         }
      }
   
      
   /**
    * Overrides newPage(), such to keep a reference to a single page
    * across the entire generation
    */
   @Override
   public HTMLPage newPage(final String title, final String pageFileName, final String baseFileName)
      {
      if(m_SinglePage == null)
         m_SinglePage = new HTMLPage(title, "index.html", baseFileName);
      else
         m_SinglePage.offsetX(-m_SinglePage.getX());
      return m_SinglePage;
      }
   
   /**
    * Overrides save()
    * Normally, this saves the page to the output stream; this however
    * is done in endReport()
    */
   @Override
   protected void save(final HTMLPage htmlPage) throws IOException
      {
      }
   
   /**
    * Writes out the single HTML page, then ends the report
    */
   @Override
   public void endReport() throws IOException
      {
      if(m_SinglePage != null)
         super.save(m_SinglePage);
      // The single page is saved through the parent before the report ends, because the save
      // override in this class does nothing.
      super.endReport();
      }
   
   private HTMLPage m_SinglePage;
   }
