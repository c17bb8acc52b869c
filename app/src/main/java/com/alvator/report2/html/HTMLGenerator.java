/*
 * Turns a laid-out logical report into a set of HTML pages, images and SVG files, all written as
 * entries of a caller-supplied zip stream. Callers drive it page by page: startPageSequence when a
 * sequence begins, renderPage for each page, then endReport and renderExtras at the end.
 * renderPage walks the header, body parts and footer, converting each element into an absolutely
 * positioned div. The page's running X/Y offset carries position down through nested holders.
 * Images and SVG documents are written to the zip once each and cached in a shared resource map,
 * and the navigator receives page totals and renders any navigation files.
 */
package com.alvator.report2.html;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GLine;
import com.alvator.graphics.GraphicsLineDrawable;
import com.alvator.graphics.WritingMode;
import com.alvator.jdom.input.DOMBuilder;
import com.alvator.jdom.output.Format;
import com.alvator.jdom.output.XMLOutputter;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.Grid;
import com.alvator.report2.logical.model.ITOCElement;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Line;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.logical.model.SizableElement;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.physical.glint.GGrid;
import com.alvator.report2.physical.glint.GridRenderer;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.util.ImageLoader;
import com.alvator.report2.util.VariableSubstitution;
import com.alvator.tree.CellStructure;
import com.alvator.ui.StandardColor;
import com.alvator.web.IPageLinker;
import com.alvator.web.PageLinker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.svg.SVGDocument;

/**
 * Implements HTMLConstants but uses none of its members in the code here.
 */
public class HTMLGenerator implements HTMLConstants
{
    public static final String PAGE_LINKS_STYLE = "position:absolute; left:0px; top:0px; z-index:1; background:white;";
    public static final String PAGE_LINK_STYLE = "margin:2px;";

    /**
     * Produces CSS styles and position info for logical elements; protected so subclasses can use
     * the same builder.
     */
    protected StyleBuilder m_StyleBuilder;

    // Whether to wrap page contents inside a <div> element.
    protected boolean m_BackgroundDiv = true;

    /**
     * Passed to ImageLoader when an Image element has no in-memory picture and must be loaded from
     * its path.
     */
    private HTMLRenderContext m_RenderContext = new HTMLRenderContext();
    private LogicalReport m_Report;
    private PageSequence m_CurrentPS;
    private boolean m_SVGPassThrough;
    private boolean m_EmbeddedPageLinks;
    private TOCBuilder m_TOCBuilder;
    private IOutputter m_Outputter;
    private HTMLNavigator m_Navigator;
    /**
     * Set on each renderPage call; every save method writes to it, so nothing may be saved before
     * the first page is rendered.
     */
    private ZipOutputStream m_ZipOutputStream;
    /**
     * Holds the "#", "##" and "@" variables, refreshed for each page in renderPage and applied to
     * text in substituteVariables.
     */
    private VariableSubstitution m_VariableSubstitution = new VariableSubstitution();
    /**
     * Number of the page being rendered, as a string; after the last page it still holds that
     * page's number, which getPageNumber reads to report sequence totals.
     */
    private String m_PageNumber;
    private String m_PageCount;
    private int m_TOCId;
    /**
     * Pages rendered so far; its size plus one is the running page number used for titles and file
     * names.
     */
    private List<HTMLPage> m_Pages = new ArrayList<>();
    /**
     * Caches the written path for each BufferedImage or SVGDocument; images and SVGs share it, so
     * its size numbers both kinds in one sequence.
     */
    private Map<Object,String> m_ResourceMap = new HashMap<>();
    private String m_HighlightBackground = "aqua", m_NormalBackground = "white";

    /**
     * Fixed in the constructor: true only when the navigator is a TreeHTMLNavigator, which changes
     * the first page's file name and drops pageList.js.
     */
    private boolean m_TreeMode;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HTMLGenerator.class);

    public boolean isTreeMode()
    {
        return m_TreeMode;
    }

    /**
     * Called from the constructor after m_Report is set but before m_Outputter and m_Navigator
     * are, so an override must not rely on those fields.
     */
    protected TOCBuilder createTOCBuilder() {
        return new TOCBuilder(m_Report, this);
    }

    public void setBackground(String highlight, String normal) {
        m_HighlightBackground = highlight;
        m_NormalBackground = normal;
    }

    public IOutputter getOutputter()
    {
        return m_Outputter;
    }

    public void setSVGPassThrough(boolean passThrough)
    {
        m_SVGPassThrough = passThrough;
    }

    public void setEmbeddedPageLinks(boolean embeddedPageLinks)
    {
        m_EmbeddedPageLinks = embeddedPageLinks;
    }

    /**
     * Delegates to the navigator, so the extension of page files and links always matches what the
     * navigator produces.
     */
    public String getExtension()
    {
        return m_Navigator.getHTMLExtension();
    }

    public void setBackgroundDiv(boolean backgroundDiv)
    {
        m_BackgroundDiv = backgroundDiv;
    }

    public HTMLGenerator(LogicalReport report, IOutputter outputter, HTMLNavigator navigator) {
        m_Report = report;
        m_StyleBuilder = new StyleBuilder();
        m_TOCBuilder = createTOCBuilder();
        m_Outputter = outputter;
        m_Navigator = navigator;
        m_TreeMode = m_Navigator instanceof TreeHTMLNavigator;
    }

    /**
     * When a new sequence restarts page numbering and an earlier one exists, the last page number
     * rendered is sent to the navigator as that earlier sequence's total. The first sequence
     * records nothing because m_CurrentPS is still null.
     */
    public void startPageSequence(PageSequence sequence)
    {
        if (m_CurrentPS != null && sequence.isResetPageCount())
        {
            m_Navigator.addPageTotal(getPageNumber());
        }

        m_CurrentPS = sequence;
    }

    /**
     * Records the total for the last sequence, which no following startPageSequence will close;
     * does nothing if no sequence was ever started.
     */
    public void endReport() throws IOException {
        if (m_CurrentPS != null) {
            m_Navigator.addPageTotal(getPageNumber());
        }
    }

    /**
     * Returns 0 when no page has been rendered or the stored number does not parse; the parse
     * failure is only logged.
     */
    private int getPageNumber() {
        if (StringUtil.notEmpty(m_PageNumber)) {
            try {
                return Integer.parseInt(m_PageNumber);
            } catch(NumberFormatException e) {
                m_Log.warn("NumberFormatException reading page number: \"" + m_PageNumber +"\"");
            }
        }

        return 0;
    }

    /**
     * Stores the zip stream first, because image and SVG saving during rendering write to it. Page
     * variables are then set before any text is rendered. The page is appended to m_Pages only
     * after rendering, so getPageNo still returns this page's number while its parts render.
     */
    public void renderPage(Page lPage, ZipOutputStream zipOutputStream) throws IOException {
        m_ZipOutputStream = zipOutputStream;

    	Map map = m_VariableSubstitution.getMap();
    	m_PageNumber = Integer.toString(lPage.getPageNumber());
    	int count = lPage.getPageCount();

        // An unknown count (0) becomes a placeholder such as "${##3}" when the navigator can fill
        // in totals by script; otherwise the literal count, possibly "0", is used.
        if (count == 0 && m_Navigator.supportsPageTotalScripts())
        {
            m_PageCount = "${##" + m_Navigator.getNextPageTotalId() + "}";
        }
        else
        {
    	    m_PageCount = Integer.toString(count);
        }

        map.put("#", m_PageNumber);
    	map.put("##", m_PageCount);
    	map.put("@", m_PageNumber + " of " + m_PageCount);

        // Numbered from m_Pages, not from lPage.getPageNumber(), so file names keep rising across
        // sequences that restart their page numbering.
        int pageNumber = getPageNo();
        String toolTip = "Page " + getPageNo();

        String filename = getPageFilename(pageNumber);

    	HTMLPage page = newPage(getTitle(), filename, toolTip);
    	if(m_TOCBuilder != null) {
    		m_TOCBuilder.addPage(page);
    	}

        if (m_EmbeddedPageLinks)
        {
            renderEmbeddedLinks(lPage, page);
        }

        startPage(lPage, page);

    	renderPageContents(lPage, page);

        endPage(lPage, page);

		m_Pages.add(page);
		save(page);
    }

    /**
     * Opens a page-sized div with class "pagesize" that endPage closes; when m_BackgroundDiv is
     * false both do nothing and content goes straight into the body.
     */
    protected void startPage(Page lPage, HTMLPage page) throws IOException
    {
        if (m_BackgroundDiv)
        {
            HTMLElement pageDiv = page.pushBody("div");

            Style pageStyle = m_StyleBuilder.getStyle(lPage);
            pageDiv.addStyle(pageStyle);
            pageDiv.addAttribute("class", "pagesize");
        }
    }

    /**
     * The watermark is rendered first, by the same method, so its elements come earlier in the
     * markup than the page's own. Its offset changes do not carry over, because the offsets are
     * reset just below.
     */
    protected void renderPageContents(Page lPage, HTMLPage page) throws IOException
    {
        PageSetup setup = lPage.getPageSetup();
        Page watermark = lPage.getWatermark();

        if(watermark != null) {
            renderPageContents(watermark, page);
        }

        // Adding the negative of the current position brings the offset back to 0,0. The page
        // margins are then added, divided by 20 like every other layout value here.
        page.offsetX(-page.getX());
        page.offsetY(-page.getY());
        page.offsetX(setup.getLeft() / 20);
        page.offsetY(setup.getTop() / 20);

        PageHeader header = lPage.getPageHeader();

        if (header != null)
        {
            renderElements(page, header);
        }

        for (BodyPart part : lPage.getBody().getBodyPartList())
        {
            renderElements(page, part);
        }

        PageFooter footer = lPage.getPageFooter();

        if (footer != null)
        {
            // Moves Y to the footer's top, measured from the page bottom. For example, height
            // 15840, bottom margin 1440 and footer height 720 give 13680 / 20 = 684, and
            // subtracting the current Y turns that into an absolute move.
            page.offsetY((setup.getHeight() - setup.getBottom() - footer.getHeight()) / 20 - page.getY());
            renderElements(page, footer);
        }
    }

    protected void endPage(Page lPage, HTMLPage page) throws IOException
    {
        if (m_BackgroundDiv)
        {
            page.popBody();
        }
    }

    /**
     * PageLinker builds the links from the file pattern "page{0}" plus the extension. Links with a
     * target become anchors and those without become text spans, bold when flagged. No div is
     * added when there are no links.
     */
    private void renderEmbeddedLinks(Page lPage, HTMLPage page) throws IOException
    {
        int pageNumber = lPage.getPageNumber();
        int pageCount = lPage.getPageCount();

        PageLinker linker = new PageLinker();
        IPageLinker.Link[] links = linker.generatePageLinks(pageNumber, pageCount, "page{0}" + getExtension());

        if (links.length > 0)
        {
            HTMLElement div = page.pushBody("div");
            div.addAttribute("id", "page-links");
            div.addAttribute("style", PAGE_LINKS_STYLE);

            for (IPageLinker.Link link : links)
            {
                if (link.link != null)
                {
                    HTMLElement a = div.addChild("a");
                    a.addAttribute("style", PAGE_LINK_STYLE);
                    a.addAttribute("href", link.link);
                    a.addRawText(link.text);
                }
                else
                {
                    HTMLElement span = div.addChild("span");

                    if (link.bold)
                    {
                        span = span.addChild("b");
                    }

                    span.addRawText(link.text);
                }
            }

            page.popBody();
        }
    }

    /**
     * The navigator renders its extra files only when links are not embedded in each page.
     */
    public void renderExtras(ZipOutputStream zipOutputStream) throws IOException {
       	if(!m_EmbeddedPageLinks)
            m_Navigator.render(zipOutputStream, m_Pages.size(), m_TOCBuilder);
    }

    /**
     * New images get sequential names, for example images/image0001.png for the first resource,
     * prefixed with the outputter's base URL when one is set. They are written to the zip once.
     * Every call appends a fresh ?rnd= timestamp to the cached path, so the same image gets a
     * different URL each time while its file is written only once.
     */
    public String getImageId(BufferedImage image) throws IOException {
        String result = m_ResourceMap.get(image);

        if(result == null) {
            int count = m_ResourceMap.size() + 1;
            StringBuilder builder = new StringBuilder();
            builder.append("images/image").append(pad(count, 4)).append(".png");
            String filename = builder.toString();
            String url = m_Outputter.getBaseURL();

            if (StringUtil.notEmpty(url))
            {
                result = url + filename;
            }
            else
            {
                result = filename;
            }

            m_ResourceMap.put(image, result);
            save14(image, filename);
        }

        return result + "?rnd=" + System.currentTimeMillis();
    }

    /**
     * Works like getImageId but writes svgNNNN.svg and returns the cached path without a
     * timestamp; the number comes from the shared map, so an SVG saved after two images becomes
     * svg0003.svg.
     */
    public String getSVGId(SVGDocument doc) throws IOException  {
        String result = m_ResourceMap.get(doc);

        if(result == null) {
            int count = m_ResourceMap.size() + 1;
            String filename = "images/svg" + pad(count, 4) + ".svg";
            String url = m_Outputter.getBaseURL();
            StringBuilder builder = new StringBuilder();
            if(StringUtil.notEmpty(url)) {
                builder.append(url);
            }
            builder.append(filename);
            result = builder.toString();

            m_ResourceMap.put(doc, result);
            save(doc, filename);
        }

        return result;
    }

    /**
     * Left-pads with zeros to at least w digits, for example pad(7, 4) gives "0007"; longer
     * numbers are returned unchanged.
     */
    private String pad(int c, int w) {
        StringBuffer buff = new StringBuffer(Integer.toString(c));

        while(buff.length() < w) {
            buff.insert(0, "0");
        }

        return buff.toString();
    }

    public HTMLPage newPage(String title, String filename, String toolTip)
    {
    	HTMLPage page = new HTMLPage(title, filename, toolTip);

        // pageList.js is linked only when page links come from the separate navigator, that is
        // neither embedded links nor tree mode.
        if (!m_EmbeddedPageLinks && !m_TreeMode)
        {
    	    page.addJavaScript("pageList.js");
        }

    	return page;
	}

    /**
     * Wraps the holder in a div placed at the current offset, then resets the offset to 0,0 so
     * children are placed relative to that div. When it returns, the caller's X is unchanged and
     * its Y has moved down by the holder's height, or by the tallest column's height for Columns.
     */
    protected void renderElements(HTMLPage page, LogicalElementHolder holder) throws IOException {
    	if(holder != null) {
            int x = page.getX();
    		int y = page.getY();

            HTMLElement div = page.pushBody("div");

            Style style = m_StyleBuilder.getStyle(holder);
            m_StyleBuilder.addPositionInfo(holder, style, x, y);
            div.addStyle(style);

            page.offsetX(-x);
            page.offsetY(-y);

            if (holder instanceof ITOCElement)
            {
                ITOCElement element = (ITOCElement) holder;
                String id = element.getId();

                // The 10-character "tree:page:" prefix is stripped and one added. So "tree:page:3"
                // links to page4 and "tree:page:0" to page1, which is index in tree mode. A suffix
                // that is not a number throws NumberFormatException.
                if (id != null && id.startsWith("tree:page:"))
                {
                    // Make the entry link to its page and highlight it on hover
                    int target = Integer.parseInt(element.getId().substring(10)) + 1;
                    div.addAttribute("onclick", "self.location='" + getPageFilename(target) + "'");
                    div.addAttribute("onmouseover", "this.style.background='" + m_HighlightBackground + "'");
                    div.addAttribute("onmouseout", "this.style.background='" + m_NormalBackground + "'");
                    // Appends to the style attribute written by addStyle above, so the div keeps
                    // its positioning.
                    div.addAttribute("style", div.getAttribute("style") + " cursor:hand;");
                }

        	    // Drops a zero-size named anchor at the current offset and registers it with the
        	    // TOC builder under the same TOC_n key, so TOC entries can link to this spot.
        	    if(element.isTableOfContents() && RenderUtil.isValidTOC((SizableElement)element)) {
                    HTMLElement anchorDiv = page.getBody().addChild("div");
                    Style pageStyle = new Style();
                    pageStyle.add("position", "absolute");
                    pageStyle.add("left",  Integer.toString(page.getX()) + "px");
                    pageStyle.add("top", Integer.toString(page.getY()) + "px");
                    pageStyle.add("width", "0px");
                    pageStyle.add("height", "0px");
                    anchorDiv.addStyle(pageStyle);

    			    String caption = element.getTOCTitle();
    			    String key = getTOCId();
    			    anchorDiv.addChild("a").addAttribute("name", key);

                    if(m_TOCBuilder != null) {
                        m_TOCBuilder.pushTOC(key, element.getTOCLevel(), caption);
        		    }
    		    }
    	    }

    	    // Every column starts at the holder's top. After each column Y is moved back up by
    	    // that column's height, and X moves right by its width plus its trailing space, except
    	    // after the last column. For example, columns 100 and 150 high leave Y 150 below the
    	    // start once the loop ends.
    	    if (holder instanceof Columns)
            {
                Columns columns = (Columns) holder;
                int maxHeight = 0;
                int offsetX = page.getX();

                for (Iterator i = columns.getColumnIterator(); i.hasNext();)
                {
                    Column column = (Column) i.next();

                    int height = renderColumn(page, column);
                    maxHeight = Math.max(maxHeight, height);

                    if (i.hasNext())
                    {
                        // Move right for next column.
                        page.offsetX((column.getWidth() + column.getSpaceAfter()) / 20);
                    }

                    // Move up so next column starts at the same Y.
                    page.offsetY(-height);
                }

                // Move back to left side.
                page.offsetX(offsetX - page.getX());

                // Move down big as the biggest column.
                page.offsetY(maxHeight);
            }
            else
            {
                for (LogicalElement element : holder.getLogicalElementList())
                {
                    renderElement(page, element);
                }

                // The holder's own height, not the sum of what its elements used, sets how far Y
                // advances.
                page.offsetY(holder.getHeight() / 20);
            }

            page.popBody();

            // Undoes the reset to 0,0 made earlier, so only the height added above remains as net
            // movement.
            page.offsetX(x);
            page.offsetY(y);
        }
    }

    /**
     * Returns the column's height in page units. Each part adds (height + spaceAfter) / 20,
     * truncated per part, and Y is set absolutely to top plus that sum so each part starts under
     * the previous one whatever renderElements left behind.
     */
    protected int renderColumn(HTMLPage page, Column column) throws IOException
    {
        int height = 0;
        int top = page.getY();

        for (BodyPart part : column.getBodyPartList())
        {
            renderElements(page, part);
            height += (part.getHeight() + part.getSpaceAfter()) / 20;
            page.offsetY(top + height - page.getY());
        }

        return height;
    }

    protected void renderElement(HTMLPage page, LogicalElement element) throws IOException {
    	if(element == null)
    		return;

    	if(element instanceof Rectangle) {
    		Rectangle rectangle = (Rectangle)element;

            // A div is drawn only for a visible background or a border. Child elements are
            // rendered at the same page offset, not relative to the rectangle.
            if (StandardColor.lookup(rectangle.getBackgroundColor()).getAlpha() > 0 ||
                    rectangle.getBorderStyle() != null)
            {
                HTMLElement div = page.getBody().addChild("div");

                Style style = m_StyleBuilder.getStyle(rectangle);
                m_StyleBuilder.addRectPositionInfo(rectangle, style, page.getX(), page.getY());
                div.addStyle(style);
            }

            for(LogicalElement lElement : rectangle.getLogicalElementList()) {
                renderElement(page, lElement);
            }
    	} else if(element instanceof Grid) {
    		Grid grid = (Grid)element;
			// calculate must run before the box size, counts and offsets below are read.
			GGrid gGrid = GridRenderer.buildGrid(grid);
			gGrid.calculate();
            HTMLElement div = page.getBody().addChild("div");

            String url = grid.getURL();
            String urlTarget = grid.getURLTarget();
            String urlDescription = grid.getURLDescription();
            boolean hasURL = StringUtil.notEmpty(url);

            Style style = new Style();
            m_StyleBuilder.addPositionInfo(grid, style, page.getX(), page.getY());
            div.addStyle(style);

    		Dimension boxSize = gGrid.getBoxSize();
			int rows = gGrid.getBoxRows();
			int columns = gGrid.getBoxColumns();
    		int left = grid.getLeft() + gGrid.getXOffset() / 2;
    		int top = grid.getTop() + gGrid.getYOffset() / 2;

    		CellStructure.Cell empty;
			CellStructure cells = new CellStructure(null, columns, rows);
			WritingMode mode = WritingMode.get(grid.getWritingMode());

    		// Only these four writing modes fill the cell structure; any other mode leaves every
    		// cell empty, so each is drawn with the shared empty cell.
    		if(mode == WritingMode.LR_TB) {
				PlainHTMLGenerator.renderBoxesLRTB(gGrid, cells);
			} else if(mode == WritingMode.RL_TB) {
				PlainHTMLGenerator.renderBoxesRLTB(gGrid, cells);
			} else if(mode == WritingMode.TB_RL) {
				PlainHTMLGenerator.renderBoxesTBRL(gGrid, cells);
			} else if(mode == WritingMode.TB_LR) {
				PlainHTMLGenerator.renderBoxesTBLR(gGrid, cells);
			}

    		empty = new CellStructure.Cell("");

    		for(int r = 0, y = top; r < rows; r++, y += boxSize.height) {
    			for(int c = 0, x = left; c < columns; c++) {
			    	CellStructure.Cell cell = cells.getCell(r, c);

                    if(cell == null)
            			cell = empty;

                    // Render cell

                int w = cell.colSpan * boxSize.width;

                Style cellStyle = m_StyleBuilder.getCellStyle(grid);
                m_StyleBuilder.addPositionInfo(cellStyle, x, y, w, boxSize.height);

                HTMLElement outerTD = page.getBody().addChild("div");
                outerTD.addStyle(cellStyle);

                // The grid's single URL, target and description are applied to every cell's text.
                if (hasURL)
                {
                    HTMLElement html = new HTMLElement("a");
                    html.addAttribute("href", url);

                    if(StringUtil.notEmpty(urlTarget))
                    {
                        html.addAttribute("target", urlTarget);
                    }

                    if(StringUtil.notEmpty(urlDescription))
                    {
                        html.addAttribute("title", urlDescription);
                    }

                    html.addRawText((String)cell.data);

                    outerTD.addChild(html);
                }
                else
                {
                    outerTD.addRawText((String)cell.data);
                }

                x += boxSize.width;
           		}
    		}
    	} else if(element instanceof Text) {
    		Text text = (Text)element;
            HTMLElement div = page.getBody().addChild("div");

            Style style = m_StyleBuilder.getStyle(text);
            m_StyleBuilder.addPositionInfo(text, style, page.getX(), page.getY());
            div.addStyle(style);

    		String data = text.getText();
    		// Empty text still leaves its positioned, styled div; only the content is skipped.
    		if(StringUtil.notEmpty(data))  {
    		    data = substituteVariables(data);
                String url = text.getURL();

                if (StringUtil.notEmpty(url))
                {
                    HTMLElement html = new HTMLElement("a");
                    html.addAttribute("href", url);
                    String urlTarget = text.getURLTarget();
                    String urlDescription = text.getURLDescription();

                    if(StringUtil.notEmpty(urlTarget))
                    {
                        html.addAttribute("target", urlTarget);
                    }

                    if(StringUtil.notEmpty(urlDescription))
                    {
                        html.addAttribute("title", urlDescription);
                    }

                    html.addRawText(data);
                    div.addChild(html);
                }
                else
                {
                    div.addRawText(data);
                }
    		}
        } else if(element instanceof Image) {
            Image image = (Image)element;
            HTMLElement div = page.getBody().addChild("div");

            Style style = m_StyleBuilder.getStyle(image);
            m_StyleBuilder.addPositionInfo(image, style, page.getX(), page.getY());
            div.addStyle(style);

            HTMLImage html = new HTMLImage(this);

            html.setBounds(image.getLeft() / 20, image.getTop() / 20, image.getWidth() / 20, image.getHeight() / 20);

            java.awt.Image img = image.getImage();
            BufferedImage bImg = null;

            if(img != null) {
            	bImg = (BufferedImage)img;
            }

            // Falls back to loading the picture path when the element holds no image. Images that
            // are not BufferedImage are drawn into a new ARGB buffer so HTMLImage always receives
            // a BufferedImage.
            if(bImg == null) {
            	img = ImageLoader.loadFromPath(m_RenderContext, image.getPicture());

           		if(img == null) {
                    m_Log.warn("Actual image may not be available, check url of the image: " + image.getPicture());

           			// Returns with the positioned div already added, so the page keeps an empty
           			// box where the image would be.
           			return;
           		}

            	if(!(img instanceof BufferedImage)) {
            	    bImg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            		Graphics g = bImg.getGraphics();
            		g.drawImage(img, 0, 0, null);
            		g.dispose();
            	} else {
            		bImg = (BufferedImage)img;
            	}
            }

            html.setImage(bImg);
            html.setSizeMode(image.getSizeMode());
            html.setAlignment(Alignment.getAlignmentId(image.getHorizontalAlign(),
                    image.getVerticalAlign()));

            String url = image.getURL();

            if (StringUtil.notEmpty(url))
            {
                HTMLElement link = new HTMLElement("a");
                link.addAttribute("href", url);
                String urlTarget = image.getURLTarget();
                String urlDescription = image.getURLDescription();

                if(StringUtil.notEmpty(urlTarget))
                {
                    link.addAttribute("target", urlTarget);
                }

                // The description becomes the image's alt text only when the image is also a link.
                if(StringUtil.notEmpty(urlDescription))
                {
                    link.addAttribute("title", urlDescription);
                    html.addAttribute("alt", urlDescription);
                }

                link.addChild(html);
                div.addChild(link);
            }
            else
            {
                div.addChild(html);
            }
        } else if(element instanceof Line) {
            Line line = (Line)element;
            HTMLElement div = page.getBody().addChild("div");

            Style style = new Style();
            m_StyleBuilder.addPositionInfo(line, style, page.getX(), page.getY());
            div.addStyle(style);

            HTMLImage html = new HTMLImage(this);

            java.awt.Rectangle rect = new java.awt.Rectangle(line.getLeft(), line.getTop(), line.getWidth(), line.getHeight());
            html.setBounds(rect.x / 20, rect.y / 20, rect.width / 20, rect.height / 20);

            // Line endpoints are fractions of the divisor across the element's box. For example,
            // divisor 100, box left 400 and width 2000 put X1 = 50 at 400 + 50 * 2000 / 100 =
            // 1400.
            int scale = line.getDivisor();
            int x1 = rect.x + line.getX1() * rect.width / scale;
            int y1 = rect.y + line.getY1() * rect.height / scale;
            int x2 = rect.x + line.getX2() * rect.width / scale;
            int y2 = rect.y + line.getY2() * rect.height / scale;

            GLine l = new GLine();
            l.setLine(x1, y1, x2, y2);
            l.setLineColor(StandardColor.lookup(line.getLineColor(), Color.black));
            l.setLineWidth(line.getLineWidth());
            l.setLineStyle(BorderStyle.get(line.getLineStyle()));
            l.setArrowStyle1(line.getArrowStyle1());
            l.setArrowStyle2(line.getArrowStyle2());
            l.setArrowWidth1(line.getArrowWidth1());
            l.setArrowWidth2(line.getArrowWidth2());
            l.setArrowColor1(StandardColor.lookup(line.getArrowColor1(), Color.black));
            l.setArrowColor2(StandardColor.lookup(line.getArrowColor2(), Color.black));

            // At least one pixel each way so a zero-width or zero-height line still yields a valid
            // image.
            BufferedImage image = new BufferedImage(Math.max(1, rect.width / 20), Math.max(1, rect.height / 20), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Scaling by 0.05 matches the division by 20 used for the image size. Translating by
            // the box corner puts the line's layout coordinates inside the image.
            g.scale(0.05, 0.05);
            g.translate(-rect.x, -rect.y);
            l.draw(new GraphicsLineDrawable(g));
            g.dispose();

            html.setImage(image);
            html.setSizeMode("Clip");
            html.setAlignment(9);
            div.addChild(html);
        }
        else if(element instanceof Glint) {
            Glint glint = (Glint) element;
            com.alvator.report2.logical.model.ByteArray barray = glint.getByteArray();

            // Nothing, not even a div, is emitted when the element carries no byte data.
            if(barray != null) {
                HTMLElement div = page.getBody().addChild("div");

                Style style = m_StyleBuilder.getStyle(glint);
                m_StyleBuilder.addPositionInfo(glint, style, page.getX(), page.getY());
                div.addStyle(style);

                HTMLImage html = new HTMLImage(this);

                html.setBounds(glint.getLeft() / 20, glint.getTop() / 20, glint.getWidth() / 20, glint.getHeight() / 20);

                html.setImage(ImageUtil.getImage(glint));
                html.setSizeMode("Clip");
                html.setAlignment(9);
                div.addChild(html);
            }
        }
        else if(element instanceof SVG) {
        	SVG svg = (SVG)element;
            HTMLElement div = page.getBody().addChild("div");

            Style style = m_StyleBuilder.getStyle(svg);
            m_StyleBuilder.addPositionInfo(svg, style, page.getX(), page.getY());
            div.addStyle(style);

        	// Pass-through embeds the saved SVG file to fill the div; otherwise the SVG is
        	// rasterized into an image like the other graphics.
        	if(m_SVGPassThrough) {
        		String href = getSVGId(svg.getDocument());

        		HTMLElement sub = div.addChild("embed");
                sub.addAttribute("src", href);
                sub.addAttribute("width", "100%");
                sub.addAttribute("height", "100%");
                sub.addAttribute("pluginspage", "http://www.adobe.com/svg/viewer/install/");
        	} else { // rasterize
                HTMLImage html = new HTMLImage(this);

                html.setBounds(svg.getLeft() / 20, svg.getTop() / 20, svg.getWidth() / 20, svg.getHeight() / 20);

                html.setImage(ImageUtil.getImage(svg));
                html.setSizeMode("Clip");
                html.setAlignment(9);
                div.addChild(html);
        	}
        }
    }

    private String getTitle() {
    	return m_Report.getCaption() + " : Page " + getPageNo();
    }

    private int getPageNo() {
		return m_Pages.size() + 1;
	}

    /**
     * In tree mode without embedded links the first page is named index, so tree entries that
     * target page 1 point to that file.
     */
    private String getPageFilename(int pageNumber) {
        if(m_TreeMode && pageNumber == 1 && !m_EmbeddedPageLinks) {
            return "index" + getExtension();
        } else {
            return "page" + pageNumber + getExtension();
        }
    }

	/**
	 * Pre-increment makes the first key TOC_1; the counter is never reset, so keys stay unique
	 * across the whole report.
	 */
	private String getTOCId() {
    	return "TOC_" + (++m_TOCId);
    }

    /**
     * The fixed page-number and page-count tokens are replaced first, then the per-page variable
     * map set in renderPage is applied.
     */
    private String substituteVariables(String text)
    {
        text = StringUtil.findAndReplace(text, RenderConstants.PAGE_NUMBER_STRING, m_PageNumber);
        text = StringUtil.findAndReplace(text, RenderConstants.PAGE_COUNT_STRING, m_PageCount);

        return m_VariableSubstitution.substitute(text);
    }

    /**
     * The page is written to memory first and then stored in the zip under its own file name;
     * m_ZipOutputStream must already be set by renderPage.
     */
    protected void save(HTMLPage page) throws IOException {
    	assert(page != null);

    	ByteArrayOutputStream output = new ByteArrayOutputStream();

        m_Outputter.output(page, output);

    	ZipEntry ze = new ZipEntry(page.getFilename());
    	m_ZipOutputStream.putNextEntry(ze);
    	m_ZipOutputStream.write(output.toByteArray());
    	m_ZipOutputStream.closeEntry();
    }

    /**
     * Writes PNG bytes straight into the current zip entry, without a memory buffer.
     */
    private void save14(BufferedImage img, String name) throws IOException {
    	ZipEntry ze = new ZipEntry(name);
    	m_ZipOutputStream.putNextEntry(ze);
    	ImageIO.write(img, "PNG", m_ZipOutputStream);
    	m_ZipOutputStream.closeEntry();
    }

    /**
     * The W3C SVG DOM is converted to a JDOM document and written in compact format into a memory
     * buffer before becoming a zip entry.
     */
    private void save(SVGDocument doc, String name) throws IOException {
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
        DOMBuilder builder = new DOMBuilder();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        outputter.output(builder.build(doc), output);

    	ZipEntry ze = new ZipEntry(name);
    	m_ZipOutputStream.putNextEntry(ze);
    	m_ZipOutputStream.write(output.toByteArray());
    	m_ZipOutputStream.closeEntry();
    }
}
