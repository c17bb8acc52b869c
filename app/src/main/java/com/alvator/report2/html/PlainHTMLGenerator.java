package com.alvator.report2.html;

import com.alvator.arch.StringUtil;
import com.alvator.arch.util.StringStepper;
import com.alvator.graphics.WritingMode;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.graphics.grid.Strip;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.Grid;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.physical.glint.GGrid;
import com.alvator.report2.physical.glint.GridRenderer;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.VariableSubstitution;
import com.alvator.tree.CellStructure;
import com.alvator.ui.StandardColor;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a plain HTML generator; it does not support navigation and other complex
 * structures. All pages are rendered into a single HTML page.
 *
 */
public class PlainHTMLGenerator implements HTMLConstants
   {
   public PlainHTMLGenerator(final LogicalReport report,
                             final IOutputter outputter)
      {
      m_Report = report;
      m_StyleBuilder = new StyleBuilder();
      m_Outputter = outputter;
      }
   
   public IOutputter getOutputter()
      {
      return m_Outputter;
      }
   
   /**
    * Rendering of a page in multi-page mode.
    * @param page Page to render
    */
   public void renderPage(final Page page)
      {
      Map map;
      
      /*
       * Initialize the page number and page count strings used by the variable
       * substitution mechanism
       */
      map = m_VariableSubstitution.getMap();
      m_PageNumber = Integer.toString(page.getPageNumber());
      m_PageCount = Integer.toString(page.getPageCount());
      // Sets the keys "#" and "##" and "@" for variable substitution; "@" reads as "3 of 10" for
      // page 3 of 10.
      map.put("#", m_PageNumber);
      map.put("##", m_PageCount);
      map.put("@", m_PageNumber + " of " + m_PageCount);
      
      /*
       * Render into the HTML page
       */
      renderPageContents(page, newPage(getTitle(), null));
      }
   
   /**
    * Writes pages directly to the output stream
    * @param outputStream stream to write to
    * @throws IOException
    */
   public void writePages(final OutputStream outputStream) throws IOException
      {
      // Nothing is written until renderPage has created the page at least once.
      if(m_Page != null)
         m_Outputter.output(m_Page, outputStream);
      }
   
   protected void renderPageContents(final Page page,
                                     final HTMLPage htmlPage)
      {
      int pageHeight;
      final int pageTop;
      Page watermark;
      final PageSetup pageSetup;
      final PageHeader pageHeader;
      final PageFooter pageFooter;
      
      pageSetup = page.getPageSetup();
      pageTop = htmlPage.getY();
      
      /*
       * first check for a watermark
       */
      watermark = page.getWatermark();
      // The watermark is rendered first through the same method, so it sits behind the page
      // content; the position is then reset below.
      if(watermark != null)
         renderPageContents(watermark, htmlPage);
      
      /*
       * initialize our output point, at top, left of this page
       */
      htmlPage.offsetX(-htmlPage.getX());
      // Subtracting the current position moves the cursor back to the left edge at the top of this
      // page before the margin offsets are added.
      htmlPage.offsetY(pageTop - htmlPage.getY());
      
      // Page setup values are divided by 20 to get pixels, the same scale used for every position
      // here.
      htmlPage.offsetX(pageSetup.getLeft() / 20);
      htmlPage.offsetY(pageSetup.getTop() / 20);
      
      /*
       * page header
       */
      pageHeader = page.getPageHeader();
      if(pageHeader != null)
         renderElements(htmlPage, pageHeader);
      
      /*
       * body
       */
      for(final BodyPart bodyPart : page.getBody().getBodyPartList())
         renderElements(htmlPage, bodyPart);

      /*
       * page footer
       */
      pageFooter = page.getPageFooter();
      if(pageFooter != null)
         {
         /*
          * place the page footer at the bottom of the page, independent of
          * the height taken by the body parts, by resetting our y-position
          */
         pageHeight = pageSetup.getHeight();
         // The offset is relative, so the current y is subtracted; this gives a footer top of
         // (height - bottom margin - footer height) / 20 below the top of this page.
         htmlPage.offsetY(pageTop + ((pageHeight - pageSetup.getBottom() - pageFooter.getHeight()) / 20) - htmlPage.getY());
         renderElements(htmlPage, pageFooter);
         }
      }

   public HTMLPage newPage(final String title, final String fileName)
      {
      if(m_Page == null)
         m_Page = new HTMLPage(title, fileName, fileName);
      // Only x is reset here; y keeps growing across pages.
      m_Page.offsetX(-m_Page.getX());
      return m_Page;
      }
   
   /**
    * Generates HTML elements of the logical elements in a holder
    * (does checking for column layout)
    * @param htmlPage Page to add these elements to
    * @param logicalElementHolder Holder of the logical elements
    */
   protected void renderElements(final HTMLPage htmlPage, final LogicalElementHolder logicalElementHolder)
      {
      final HTMLElement container;
      Style style;
      boolean isColumnUse;
      int originalX;
      int originalY;
      
      if(logicalElementHolder == null)
         return;

      /*
       * If the height of the logicalElementHolder is empty, do not bother doing anything
       */
      isColumnUse = logicalElementHolder instanceof Columns;
      // A Columns holder is still rendered at zero height, because its height comes from its
      // columns.
      if(logicalElementHolder.getHeight() <= 0 && isColumnUse == false)
         return;
      
      originalX = htmlPage.getX();
      originalY = htmlPage.getY();
      
      /*
       * we need to have a div container for the page holder, because we do some shuffling around
       * in the code below to calculate info for actual elements
       */
      container = htmlPage.pushBody("div");

      /*
       * Set the style of this LogicalElementHolder
       */
      style = m_StyleBuilder.getStyle(logicalElementHolder);
      // The position is taken from the cursor before it is zeroed below, so the container's
      // children lay out relative to the div.
      m_StyleBuilder.addPositionInfo(logicalElementHolder, style, originalX, originalY);
      container.addStyle(style);
      
      /*
       * The current starting position is currently located at htmlPage.getX() so we will
       * assign the new starting position at (0, 0) and re-adjust the x later.
       */
      htmlPage.offsetX(-originalX);
      htmlPage.offsetY(-originalY);
      
      /*
       * is this a column and if so, must set up columns, else normal render
       */
      if(isColumnUse)
         {
         int maxHeight;
         int newX;
         int columnHeight;
         
         final Columns columns;

         columns = (Columns)logicalElementHolder;
         
         maxHeight = 0;
         /*
          * Remember the starting position x
          */
         newX = htmlPage.getX();
         for(final Iterator columnIterator = columns.getColumnIterator(); columnIterator.hasNext();)
            {
            final Column column = (Column)columnIterator.next();
            
            columnHeight = renderColumn(htmlPage, column);
            maxHeight = Math.max(maxHeight, columnHeight);
            
            /*
             * if there is another column, increase the x by the width
             * of the column
             */
            if(columnIterator.hasNext())
               htmlPage.offsetX((column.getWidth() + column.getSpaceAfter()) / 20);
            // Each column is rendered from the same starting y, so the height it used is taken
            // back after it is drawn.
            htmlPage.offsetY(-columnHeight);
            }
         
         /*
          * place the current position cursor at the original starting x position
          * but set the maximum height of the column
          */
         htmlPage.offsetX(newX - htmlPage.getX());
         // The cursor moves down by the tallest column so the next holder sits below all of them.
         htmlPage.offsetY(maxHeight);
         }
      else
         {
         for(final Iterator logicalElementIterator = logicalElementHolder.getLogicalElementIterator(); logicalElementIterator.hasNext();)
            renderElement(htmlPage, (LogicalElement)logicalElementIterator.next());
         
         /*
          * move the current y-position by the height of the logical holder
          */
         htmlPage.offsetY(logicalElementHolder.getHeight() / 20);
         }
      
      /*
       * close the div container
       */
      htmlPage.popBody();
      
      /*
       * re-adjust the x and y
       */
      htmlPage.offsetX(originalX);
      // Adding the saved values back undoes the earlier subtraction, so the holder leaves the
      // cursor at its entry point plus the distance it moved.
      htmlPage.offsetY(originalY);
      }
   
   /**
    * Renders a column in a column layout
    * @param htmlPage The current page to use
    * @param column The column to render
    * @return height of this column when rendered
    */
   protected int renderColumn(final HTMLPage htmlPage, final Column column)
      {
      int columnHeight;
      final int startY;
      
      /*
       * Gets the bodyparts of this column, then add this bodypart
       * which takes the place of our normal logical element holder
       */
      columnHeight = 0;
      startY = htmlPage.getY();
      for(final Iterator bodyPartIterator = column.getBodyPartIterator(); bodyPartIterator.hasNext();)
         {
         final BodyPart bodyPart = (BodyPart)bodyPartIterator.next();
         
         renderElements(htmlPage, bodyPart);
         // Each part's height plus its space after is converted to pixels one part at a time, so
         // the integer division rounds down per part.
         columnHeight += (bodyPart.getHeight() + bodyPart.getSpaceAfter()) / 20;
         htmlPage.offsetY(startY + columnHeight - htmlPage.getY());
         }
      
      return columnHeight;
      }
   
   /**
    * Render a logical element
    * @param htmlPage The current page to use
    * @param logicalElement Logical element to render
    */
   protected void renderElement(final HTMLPage htmlPage, final LogicalElement logicalElement)
      {
      Style style;
      
      if(logicalElement == null)
         return;

      if(logicalElement instanceof Rectangle)
         {
         final HTMLElement container;
         Style containerStyle;
         final Rectangle rectangle;
         
         rectangle = (Rectangle)logicalElement;
         /*
          * We only need to add a div element if any of the following is present:
          * - background color
          * - border
          */
         if(StandardColor.lookup(rectangle.getBackgroundColor()).getAlpha() > 0 || rectangle.getBorderStyle() != null)
            {
            container = htmlPage.getBody().addChild("div");
            style = m_StyleBuilder.getStyle(rectangle);
            style.add("position", "absolute");
            container.addAttribute("class", htmlPage.getRectClass(style));
            containerStyle = new Style();
            m_StyleBuilder.addRectPositionInfo(rectangle, containerStyle, htmlPage.getX(), htmlPage.getY());
            // The rectangle's absolute position goes into the shared class, so it is taken out of
            // the inline style to avoid setting it twice.
            containerStyle.remove("position");
            container.addStyle(containerStyle);
            }
         
         for(final Iterator logicalElementIterator = rectangle.getLogicalElementIterator(); logicalElementIterator.hasNext();)
            renderElement(htmlPage, (LogicalElement)logicalElementIterator.next());
         }
      else if(logicalElement instanceof Grid)
         {
         final GGrid grid;
         final HTMLElement container;
         final Style containerStyle;
         final CellStructure cellStructure;
         final String url;
         final String urlTarget;
         final String urlDescription;
         
         final Dimension boxSize;
         final int origX;
         final int origY;
         
         Style cellStyle;
         HTMLElement cellContainer;
         
         int x;
         int y;
         int cellWidth;
         
         final WritingMode writingMode;
         
         final Grid logicalGrid;
         
         CellStructure.Cell cell;
         
         boolean hasURL;
         final CellStructure.Cell emptyCell;
         logicalGrid = (Grid)logicalElement;
         
         grid = GridRenderer.buildGrid(logicalGrid);
         grid.calculate();
         
         container = htmlPage.getBody().addChild("div");
         
         /*
          * Grab the url information
          */
         url = logicalGrid.getURL();
         urlTarget = logicalGrid.getURLTarget();
         urlDescription = logicalGrid.getURLDescription();
         hasURL = StringUtil.notEmpty(url);
         
         /*
          * Set the style of the main container
          */
         containerStyle = new Style();
         m_StyleBuilder.addPositionInfo(logicalGrid, containerStyle, htmlPage.getX(), htmlPage.getY());
         container.addStyle(containerStyle);
         
         boxSize = grid.getBoxSize();
         
         /*
          * Offset the starting origin of the grid by half of the grid's x and y offsets
          */
         origY = logicalGrid.getTop() + grid.getYOffset() / 2;
         origX = logicalGrid.getLeft() + grid.getXOffset() / 2;
         
         /*
          * Create the cell structure
          */
         cellStructure = new CellStructure(null, grid.getBoxColumns(), grid.getBoxRows());
         writingMode = WritingMode.get(logicalGrid.getWritingMode());
         
         /*
          * Fill the cell structure according to the writing mode
          */
         if(writingMode == WritingMode.LR_TB)
            renderBoxesLRTB(grid, cellStructure);
         else if(writingMode == WritingMode.RL_TB)
            renderBoxesRLTB(grid, cellStructure);
         else if(writingMode == WritingMode.TB_RL)
            renderBoxesTBRL(grid, cellStructure);
         else if(writingMode == WritingMode.TB_LR)
            renderBoxesTBLR(grid, cellStructure);

         // Empty cells share one cell with empty text, so every box still gets a div.
         emptyCell = new CellStructure.Cell("");
         for(int line = 0; line < grid.getBoxRows(); line++)
            {
            y = origY + line * boxSize.height;
            
            for(int column = 0; column < grid.getBoxColumns(); column++)
               {
               cell = cellStructure.getCell(line, column);
               if(cell == null)
                  cell = emptyCell;
               
               // colSpan widens the div across the columns the text spans, but the loop still
               // makes a div for each of the later columns.
               cellWidth = cell.colSpan * boxSize.width;
               x = origX + column * boxSize.width;

               /*
                * Compute the cell style position (left/top align)
                */
               cellStyle = m_StyleBuilder.getCellStyle(logicalGrid);
               m_StyleBuilder.addPositionInfo(cellStyle, x, y, cellWidth, boxSize.height);
               
               /*
                * Create the div element and add the style
                */
               cellContainer = htmlPage.getBody().addChild("div");
               cellContainer.addStyle(cellStyle);
               
               if(hasURL == true)
                  {
                  final HTMLElement anchor;
                  
                  anchor = new HTMLElement("a");
                  anchor.addAttribute("href", url);
                  
                  if(StringUtil.notEmpty(urlTarget) == true)
                     anchor.addAttribute("target", urlTarget);
                  if(StringUtil.notEmpty(urlDescription) == true)
                     anchor.addAttribute("title", urlDescription);
                  
                  // The grid's url is copied into every cell's anchor.
                  anchor.addRawText(escapeText((String)cell.data));
                  cellContainer.addChild(anchor);
                  }
               else
                  cellContainer.addRawText(escapeText((String)cell.data));
               }
            }
         }
      else if(logicalElement instanceof Text)
         {
         Text text;
         HTMLElement container;
         String htmlText;
         String url;
         Style containerStyle;
        
         text = (Text)logicalElement;
         container = htmlPage.getBody().addChild("div");

         style = m_StyleBuilder.getStyle(text);
         style.add("position", "absolute");
         container.addAttribute("class", htmlPage.getTextClass(style));
         
         containerStyle = new Style();
         m_StyleBuilder.addPositionInfo(text, containerStyle, htmlPage.getX(), htmlPage.getY());
         containerStyle.remove("position");
         container.addStyle(containerStyle);

         htmlText = text.getText();
         if(StringUtil.notEmpty(htmlText))
            {
            // Variables are substituted before escaping, so substituted values are escaped as
            // well.
            htmlText = escapeText(substituteVariables(htmlText));
            
            /*
             * check if this text has a URL
             */
            url = text.getURL();
            if(StringUtil.notEmpty(url))
               {
               HTMLElement anchor;
               String target;
               String description;
               
               anchor = new HTMLElement("a");
               anchor.addAttribute("href", url);
               target = text.getURLTarget();
               description = text.getURLDescription();
               
               if(StringUtil.notEmpty(target))
                  anchor.addAttribute("target", target);
               if(StringUtil.notEmpty(description))
                  anchor.addAttribute("title", description);
               
               anchor.addRawText(htmlText);
               container.addChild(anchor);
               }
            else
               container.addRawText(htmlText);
            }
         }
      else if(logicalElement instanceof Image)
         {
         final Image image;
         final RawModelElement rawModelElement;
         final HTMLElement container;
         Style containerStyle;
         
         image = (Image)logicalElement;
         rawModelElement = image.getRaw();
         
         container = htmlPage.getBody().addChild("div");
         containerStyle = m_StyleBuilder.getStyle(image);
         m_StyleBuilder.addPositionInfo(image, containerStyle, htmlPage.getX(), htmlPage.getY());
         container.addStyle(containerStyle);
         
         if(rawModelElement instanceof com.alvator.report2.raw.model.Image)
            {
            final PlainHTMLImage htmlImage;
            final String imageURL;
            
            htmlImage = new PlainHTMLImage();
            // With the size mode "Clip" no bounds are set, so the image keeps its own size.
            if("Clip".equals(((com.alvator.report2.raw.model.Image)rawModelElement).getSizeMode()) == false)
               htmlImage.setBounds(image.getLeft() / 20, image.getTop() / 20, image.getWidth() / 20, image.getHeight() / 20);
            htmlImage.setSrc(image.getPicture());

            /*
             * Check if there is a url, and add this if necessary
             */
            imageURL = image.getURL();
            if(StringUtil.notEmpty(imageURL))
               {
               HTMLElement anchor;
               String imageTarget;
               String imageDescription;
               
               anchor = new HTMLElement("a");
               anchor.addAttribute("href", imageURL);
               imageTarget = image.getURLTarget();
               imageDescription = image.getURLDescription();
               
               if(StringUtil.notEmpty(imageTarget))
                  anchor.addAttribute("target", imageTarget);
               if(StringUtil.notEmpty(imageDescription))
                  anchor.addAttribute("title", imageDescription);
               
               anchor.addChild(htmlImage);
               container.addChild(anchor);
               }
            else
               container.addChild(htmlImage);            
            }
         }
      }
   
   protected static void renderBoxesLRTB(final GGrid g,
                                         final CellStructure structure)
      {
      Strip[] strips;
      Dimension boxSize;
      IFontMeasurer fontMeasurer;
      
      String s;
      
      int stripIndex;
      int boxIndex;
      int offset;
      Point box;
      

      strips = g.buildStrips();
      boxSize = g.getBoxSize();
      fontMeasurer = g.getFontMeasurer();
      
      boxIndex = 0;
      for(stripIndex = 0; stripIndex < strips.length && boxIndex < g.getBoxCount(); stripIndex++)
         {
         s = strips[stripIndex].getString();
         // This is the number of boxes the strip needs; a strip whose width is an exact multiple
         // of the box width still gets one extra box.
         offset = (int) (fontMeasurer.getWidth(s) / boxSize.width) + 1;
         if(offset == 1)
            {
            box = g.getBox(boxIndex);
            structure.addCell(box.y, box.x, s);
            boxIndex += 1;
            }
         else
            {
            box = g.getBox(boxIndex);
            // The span must end by the last column; otherwise the strip is split at the line end.
            if((box.x + offset) <= g.getBoxColumns())
               {
               structure.addCell(box.y, box.x, s).colSpan = offset;
               boxIndex += offset;
               }
            else
               {
               int maxWidth;
               String[] brokenText;
               int actualOffset;
               
               /*
                * the strip does not fit in the rest of the line; place what fits and
                * process the remainder of the strip again
                */
               actualOffset = (g.getBoxColumns() - box.x);
               maxWidth = actualOffset * boxSize.width;
               
               brokenText = breakString(strips[stripIndex], maxWidth, fontMeasurer);
               structure.addCell(box.y, box.x, brokenText[0]).colSpan = actualOffset;
               boxIndex += actualOffset;
               // The leftover text replaces the strip and the index steps back, so the next pass
               // places it starting at the next box.
               strips[stripIndex] = new Strip(brokenText[1], strips[stripIndex].getType());
               stripIndex--;                  
               }
            }
         }
      }
   
   protected static void renderBoxesRLTB(final GGrid g,
                                         final CellStructure structure)
      {
      Strip[] strips;
      Dimension boxSize;
      IFontMeasurer fontMeasurer;
      
      String s;
      
      int stripIndex;
      int boxIndex;
      int offset;
      Point box;
      
      strips = g.buildStrips();
      boxSize = g.getBoxSize();
      fontMeasurer = g.getFontMeasurer();

      boxIndex = 0;
      for(stripIndex = 0; stripIndex < strips.length && boxIndex < g.getBoxCount(); stripIndex++)
         {
         s = strips[stripIndex].getString();
         offset = (int) (fontMeasurer.getWidth(s) / boxSize.width) + 1;
         if(offset == 1)
            {
            box = g.getBox(boxIndex);
            
            structure.addCell(box.y, box.x, s);
            boxIndex += 1;
            }
         else
            {
            box = g.getBox(boxIndex);
            // Right to left: the cell ends at the current box and starts offset - 1 columns to its
            // left.
            if((box.x + 1 - offset) >= 0)
               {
               structure.addCell(box.y, box.x + 1 - offset, s).colSpan = offset;
               boxIndex += offset;
               }
            else
               {
               int actualOffset;
               String[] brokenText;
               int maxWidth;
               
               /*
                * the strip does not fit in the rest of the line; place what fits and
                * process the remainder of the strip again
                */
               actualOffset = box.x + 1;
               maxWidth = actualOffset * boxSize.width;
               brokenText = breakString(strips[stripIndex], maxWidth, fontMeasurer);
               // The part that fits fills the row from column 0 up to the current box.
               structure.addCell(box.y, 0, brokenText[0]).colSpan = actualOffset;
               boxIndex += actualOffset;
               strips[stripIndex] = new Strip(brokenText[1], strips[stripIndex].getType());
               stripIndex--;
               }
            }
         }
      }
   
   protected static void renderBoxesTBRL(final GGrid g,
                                         final CellStructure structure)
      {
      StringStepper strip;
      char c;
      int boxIndex;
      Point box;
      
      strip = new StringStepper(g.getText());
      // Each character, spaces included, takes one box; spaces only leave their box empty.
      for(boxIndex = 0; strip.atEnd() == false && boxIndex < g.getBoxCount(); boxIndex++)
         {
         c = strip.getChar();
         if(c != ' ')
            {
            box = g.getBox(boxIndex);
            structure.addCell(box.y, box.x, String.valueOf(c));
            }
         strip.advance();   
         }
      }
   
   protected static void renderBoxesTBLR(final GGrid g,
                                         final CellStructure structure)
      {
      StringStepper strip;
      char c;
      int boxIndex;
      Point box;
      
      strip = new StringStepper(g.getText());
      for(boxIndex = 0; strip.atEnd() == false && boxIndex < g.getBoxCount(); boxIndex++)
         {
         c = strip.getChar();
         if(c != ' ')
            {
            box = g.getBox(boxIndex);
            structure.addCell(box.y, box.x, String.valueOf(c));
            }
         strip.advance();   
         }
      }
   
   /**
    * Breaks a strip, given a maximum width, such
    * that the returned String array has two elements. The
    * first element is the new strip with this maximum
    * width, and the second element the remaining part
    * of the strip. If the strip does not exceed the maximum
    * width, then the second element will contain the empty string
    * @param strip Strip to break
    * @param maxWidth Maximum width to limit to
    * @param measurer Font measurer to use 
    * @return Two length string array, with first element
    * being the split strip, and second element the remainder
    */
   protected static String[] breakString(final Strip strip,
                                         final int maxWidth,
                                         final IFontMeasurer measurer)
      {
      String s;
      String[] brokenText;
      int k;
      char[] cBuffer;
      
      s = strip.getString();
      brokenText = new String[2];
      
      brokenText[0] = s;
      brokenText[1] = "";
      
      cBuffer = s.toCharArray();
      // Prefixes from one character up to the whole strip are measured.
      for(k = 1; k <= cBuffer.length; k++)
         {
         if(measurer.getWidth(cBuffer, 0, k) > maxWidth)
            {
            // The split comes one character before the first prefix that is too wide; if the first
            // two characters are already too wide, brokenText[0] is the first character and
            // brokenText[1] holds everything.
            brokenText[0] = s.substring(0, k - 1);
            brokenText[1] = s.substring(k - 1);
            break;
            }
         }
       return brokenText;
      } 
   
   /**
    * Gets the HTML title used by this generator
    * @return String to use as the title
    */
   private String getTitle()
      {
      return m_Report.getCaption();
      }
   
   private String substituteVariables(final String uVal)
      {
      final String holder;
      
      holder = StringUtil.findAndReplace(uVal, RenderConstants.PAGE_NUMBER_STRING, m_PageNumber);
      // The page number and page count markers are replaced before the general variable
      // substitution runs.
      return m_VariableSubstitution.substitute(StringUtil.findAndReplace(holder, RenderConstants.PAGE_COUNT_STRING, m_PageCount));
      }
   
   /**
    * Encodes the HTML special characters of a plain text string
    * @param value text to encode
    * @return the encoded text
    */
   private static String escapeText(final String value)
      {
      // A null stays null.
      if(value == null)
         return null;
      final StringBuilder sb = new StringBuilder(value.length());
      for(int i = 0; i < value.length(); i++)
         {
         final char c = value.charAt(i);
         switch(c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
         }
      return sb.toString();
      }
   
   private VariableSubstitution m_VariableSubstitution = new VariableSubstitution();
   private LogicalReport m_Report;
   private StyleBuilder m_StyleBuilder;
   
   /**
    * The current string representing the page number
    */
   private String m_PageNumber;
   /**
    * The current string representing the page count
    */
   private String m_PageCount;
   
   private HTMLPage m_Page;
   
   private IOutputter m_Outputter;
   }
