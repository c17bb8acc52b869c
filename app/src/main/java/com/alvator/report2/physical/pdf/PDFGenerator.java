/*
 * Writes the pages of a logical report as a PDF to the stream given at construction. Calls must
 * run in order: startReport stores the page source and logical report, and each addPage draws
 * pages. The first addPage also builds the iText document and writer from that page's setup and
 * the report's PDF render details. endReport adds the initial zoom and bookmarks, then closes the
 * document. If no page was added, endReport can write a single blank page instead. A static font
 * mapper is built once at class load, and each document draws with its own clone of it.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.arch.util.URLLoader;
import com.alvator.glint.TOC;
import com.alvator.pdf.ElxPdfGraphics2D;
import com.alvator.report2.IRenderFactory;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.RenderException;
import com.alvator.report2.engine.EyeRenderer;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.physical.PhysicalRenderer;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.util.MetricConvertor;
import com.alvator.report2.util.ParameterManager;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.typesafe.config.Config;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 *  This class is used to generate a PDF file from each page
 *  in the report object.
 *
 */
public class PDFGenerator implements RenderConstants {
    /**
     * Constructor.
     * @param output The OutputStream where the instance will write everything.
     */
    public PDFGenerator(final OutputStream output) {
        // The stream is not touched here; nothing is written until the first addPage, or until
        // endReport when it produces a blank page.
        m_Output = output;
    }
    
    /**
     * Counts physical PDF pages, not logical ones: a logical page with a horizontal page count of
     * 3 adds 3.
     */
    public int getPageCount() {
		return m_PageCount;
	}

    public static PDFReportFontMapper getDefaultFontMapper() {
        return m_DefaultFontMapper;
    }
    
    /**
     * Must run before the first addPage, because initDocument and registerMapFont read m_Logical
     * and m_PageSource.
     */
    public void startReport(PageSource pageSource) throws RenderException {
    	m_PageSource = pageSource;
		m_Logical = pageSource.getLogicalReport();
    }

    /**
     * Runs once, from the first addPage. Page setup values are in twips, and dividing by 20 gives
     * points: a width of 11906 gives 595.3.
     */
    private void initDocument(Page page) throws RenderException {
		// A page count of 0 means the total is not known yet, so the total is later filled into a
		// template through completePageCountTemplate.
		m_UseTemplatePageCount = page.getPageCount() == 0;
		try {
			// This is a static flag, so it applies to every iText document in the JVM, not just
			// this one.
			Document.compress = true;
			PageSetup pageSetup = page.getPageSetup();
			
			Rectangle rect = new Rectangle(pageSetup.getWidth() / 20.0F,
					pageSetup.getHeight() / 20.0F);
			m_Document = new Document(rect, pageSetup.getLeft() / 20,
					pageSetup.getRight() / 20, pageSetup.getTop()
					/ 20, pageSetup.getBottom() / 20);
			
			// The writer must exist before setEncryption and open below, since iText accepts
			// encryption only before the document opens.
			m_Writer = PdfWriter.getInstance(m_Document, m_Output);
			
			m_Document.addCreator("Elixir Repertoire");

			//--------- font mapping
			ParameterManager paramManager = new ParameterManager();
			paramManager.addParameters(m_Logical.getParameterIterator());
			m_FontMapper = registerMapFont(paramManager);

			// Can be null; then no encryption or rasterising happens, and the CMYK flag keeps its
			// current value.
			RenderDetails renderDetails = m_Logical
					.getRenderDetails(MimeTypes.PDF().value());

			// ---- Security stuff
			m_IsRenderImage = false;
			if (renderDetails != null) {
				if (renderDetails.isSet("Encryption")) {
					String ownerPassword = renderDetails
							.getParameterValue("OwnerPassword");
					String userPassword = renderDetails
							.getParameterValue("UserPassword");
					String encryptionStrength = renderDetails
							.getParameterValue("EncryptionStrength");
					// Uses 40-bit encryption unless the strength is exactly "128 bits".
					int encryptType = PdfWriter.STANDARD_ENCRYPTION_40;
					if ("128 bits".equals(encryptionStrength)) {
						encryptType = PdfWriter.STANDARD_ENCRYPTION_128;
					}

					// Each permission that is set adds its bit. If none are set, the value stays 0
					// and none of the listed actions is granted.
					int permission = 0;
					if (renderDetails.isSet("AllowPrinting"))
						permission |= PdfWriter.AllowPrinting;
					if (renderDetails.isSet("AllowModifyContents"))
						permission |= PdfWriter.AllowModifyContents;
					if (renderDetails.isSet("AllowCopy"))
						permission |= PdfWriter.AllowCopy;
					if (renderDetails.isSet("AllowModifyAnnotations"))
						permission |= PdfWriter.AllowModifyAnnotations;
					if (renderDetails.isSet("AllowFillIn"))
						permission |= PdfWriter.AllowFillIn;
					if (renderDetails.isSet("AllowScreenReaders"))
						permission |= PdfWriter.AllowScreenReaders;
					if (renderDetails.isSet("AllowAssembly"))
						permission |= PdfWriter.AllowAssembly;
					if (renderDetails.isSet("AllowDegradedPrinting"))
						permission |= PdfWriter.AllowDegradedPrinting;
					// Converts the passwords to bytes with iText's ISO byte conversion.
					byte[] user = PdfWriter.getISOBytes(userPassword);
					byte[] owner = PdfWriter.getISOBytes(ownerPassword);
					m_Writer.setEncryption(user, owner, permission, encryptType);
				}
				m_IsRenderImage = renderDetails.isSet("RenderAsImage");
				m_IsCmykTransparencyBlending = renderDetails.isSet("CmykTransparencyBlending");
			}
			// RGB transparency blending stays on unless CMYK blending was requested.
			m_Writer.setRgbTransparencyBlending(!m_IsCmykTransparencyBlending);

			// -- Metadata
			boolean isTextApi = false;
			if (renderDetails != null) {
				isTextApi = renderDetails.isSet("RenderTextAPI");
			}
			// These system properties override the render details. If both are set, API mode wins
			// because it is checked last. Here the flag only selects the creator text.
			if (FORCED_GRAPHICS_MODE) // command line select
				isTextApi = false;
			if (FORCED_API_MODE)
				isTextApi = true;

			if (isTextApi)
				m_Document.addCreator("Elixir Report [iText API mode]");
			else
				m_Document.addCreator("Elixir Report [graphics mode]");

			m_Document.addTitle(m_Logical.getCaption());

			// The DPI and type are passed to renderPageToImage and matter only when rendering as
			// an image.
			m_DPI = 72;
			m_Type = 2;
			if (m_IsRenderImage && renderDetails != null) {
				String rasterDPIParam = renderDetails
						.getParameterValue("RenderAsImageDPI");
				if (StringUtil.notEmpty(rasterDPIParam)) {
					try {
						// If the value does not parse, the DPI stays 72 and an error is logged.
						m_DPI = Integer.parseInt(rasterDPIParam);
					} catch (NumberFormatException nfe) {
						m_Log
								.error("Can't parse RenderAsImageDPI value: "
										+ rasterDPIParam);
					}
				}
				if (renderDetails.isSet("Greyscale"))
					m_Type = 10;
			}

			// The document must be open before any renderer draws into the writer's direct
			// content.
			m_Document.open();
			
			// Rendering as an image rasterises each page through EyeRenderer. Otherwise
			// PDFPhysicalRenderer draws vector content with this document's font mapper.
			if (m_IsRenderImage) {
				m_Renderer = new EyeRenderer(true);
			} else {
				m_Renderer = new PDFPhysicalRenderer(this, m_Writer, m_FontMapper);
			}
			
			m_Renderer.startReport(m_PageSource);
		} catch (DocumentException e) {
			throw new RenderException("Error initialising PDF document: " + e, e);
		}
	}
	/**
	 * One logical page becomes getHorizontalPageCount() physical pages, each with this page's size
	 * and margins. Only the very first physical page skips newPage, because open already started
	 * it. For example, a first page spanning 2 gives no newPage at hidx 0, newPage at hidx 1, and
	 * m_PageCount goes from 0 to 2.
	 */
	public void addPage(Page page) throws RenderException {
		if (m_Document == null) {
			initDocument(page);
		}
		
		PageSetup pageSetup = null;
		try {
			pageSetup = page.getPageSetup();
			
			int hpagecount = pageSetup.getHorizontalPageCount();
			
			m_Writer.flush();
			
			Rectangle rect = new Rectangle(pageSetup.getWidth() / 20.0F, pageSetup.getHeight() / 20.0F);
			for (int hidx = 0; hidx < hpagecount; hidx++) {
				// The size and margins are set before newPage so the new page uses this logical
				// page's setup; logical pages may differ.
				m_Document.setPageSize(rect);
				m_Document.setMargins(pageSetup.getLeft() / 20, pageSetup.getRight() / 20,
						pageSetup.getTop() / 20, pageSetup.getBottom() / 20);
				if ((hidx != 0) || (m_PageCount != 0))
					m_Document.newPage();
				// Unlike rect above, which is float, the Graphics2D surface gets its size from
				// twipToPoint.
				int width = MetricConvertor.twipToPoint(pageSetup
						.getWidth());
				int height = MetricConvertor.twipToPoint(pageSetup
						.getHeight());
				PdfContentByte directContent = m_Writer.getDirectContent();
				// The save and restore around each physical page keep graphics state from one page
				// out of the next. The identity concatCTM leaves the coordinates unchanged.
				directContent.saveState();
				directContent.concatCTM(1.0F, 0F, 0F, 1.0F, 0F, 0F);
				Graphics2D cb = new ElxPdfGraphics2D(directContent, width,
						height, m_FontMapper, false);
				try {
					if (m_IsRenderImage) {
						// The raster path stretches the whole image, whatever its pixel size, over
						// the full page width and height in points.
						Image img = m_Renderer.renderPageToImage(page,
								hidx, m_DPI, m_Type);
						cb
								.drawImage(img, 0, 0, width, height, 0, 0, img
										.getWidth(null), img.getHeight(null),
										null);
						img.flush();
					} else {
						m_Renderer.renderPage(page, hidx, cb);
					}

				} finally {
					// These run in finally, so saveState is balanced by restoreState even when
					// rendering throws.
					cb.dispose();
					directContent.restoreState();
				}
				m_PageCount++;
			}

		} catch (Exception e) { // java.io.IOException | DocumentException
			throw new RenderException("Error writing page: " + e, e);
		}
	}

    public void endReport(PageSource pageSource) {
    	if (m_Document != null) {
    		RenderDetails renderDetails = m_Logical
			.getRenderDetails(MimeTypes.PDF().value());

    		if (renderDetails != null) {
    			// Trims the value, drops a trailing %, and sets an open action on page 1. For
    			// example, " 150 % " becomes 150.0 and a zoom factor of 1.5. A value of 0 or less
    			// is ignored, and text that does not parse is logged as a warning.
    			String initialZoom = renderDetails
    					.getParameterValue("InitialZoom");
    			if (StringUtil.notEmpty(initialZoom)) {
    				try {
    					initialZoom=initialZoom.trim();
    					if(initialZoom.endsWith("%"))
    					{
    						initialZoom=initialZoom.substring(0,initialZoom.length()-1).trim();
    					}
    					float fz=Float.parseFloat(initialZoom);

    					if (fz>0) {
    						PdfAction action = PdfAction.gotoLocalPage(
    								/*page*/1,
    								new PdfDestination(PdfDestination.XYZ, -1, -1, fz / 100),
    								m_Writer);
    						m_Writer.setOpenAction(action);
    					}
					} catch (NumberFormatException  e) {
						m_Log.warn("Invalid initialZoom value: "+initialZoom);
					}
    			}
    		}
    		
    		// The renderer's TOC entries become PDF bookmarks under the root outline, and
    		// processTOC recurses into their children.
    		Iterator<TOC> tocIt = m_Renderer.getTOCIterator();
    		if (tocIt.hasNext()) {
    			PdfContentByte cb = m_Writer.getDirectContent();
    			PdfOutline root = cb.getRootOutline();
    			while (tocIt.hasNext()) {
    				processTOC(cb, root, tocIt.next());
    			}
    		}
    		// The document is closed only after the open action and outlines are added.
    		m_Document.close();
    	} else {
    		// No page was ever added. A blank page is written only if the render detail is set or
    		// the system property exists, whatever its value. Otherwise nothing is written.
    		final RenderDetails renderDetails = m_Logical
			.getRenderDetails(MimeTypes.PDF().value());
    		boolean blankPageOnEmptyFile = (renderDetails == null)?false:renderDetails.isSet("BlankPageOnEmptyFile");
    		boolean blankPageOnEmptyFileSys = System.getProperty("elx.pdf.blankpageonemptyfile") != null;
    		if (blankPageOnEmptyFile || blankPageOnEmptyFileSys) {
    			// we have no document, output a blank page
    			Rectangle rect = new Rectangle(595.25f, 841.85f);
    			m_Document = new Document(rect);
    			try {
    				m_Writer = PdfWriter.getInstance(m_Document, m_Output);
    				m_Document.addTitle(m_Logical.getCaption());
    				m_Document.addCreator("Elixir Repertoire");
    				m_Document.open();
    				m_Document.newPage();
    				PdfContentByte directContent = m_Writer.getDirectContent();
    				directContent.saveState();
    				directContent.concatCTM(1.0f, 0, 0, 1.0f, 0, 0);
    				directContent.restoreState();
    				m_Writer.flush();
    			} catch (DocumentException e) {
    			} finally {
    				// Closes the document only if open succeeded.
    				if (m_Document.isOpen())
    				m_Document.close();
    			}
    		}
    	}
    }
    
    public boolean useTemplatePageCount() {
    	return m_UseTemplatePageCount;
    }

    /**
     * True between definePageCountTemplate and the next completePageCountTemplate.
     */
    public boolean hasPageCountTemplate() {
    	return m_PageCountTemplate != null;
    }

    /**
     * Writes the count, for example "12", at the template's origin using the stored font and size.
     * It then clears the template, so a second call does nothing. It has effect only after
     * definePageCountTemplate.
     */
    public void completePageCountTemplate(int count) {
    	if (m_PageCountTemplate != null) {
    		m_PageCountTemplate.beginText();
    		m_PageCountTemplate.setFontAndSize(m_PageCountFont, m_PageCountSize);
    		m_PageCountTemplate.setTextMatrix(0, 0);
    		m_PageCountTemplate.showText(String.valueOf(count));
    		m_PageCountTemplate.endText();
    		m_PageCountTemplate = null;
    	}
    }

    /**
     * Creates a 100×100 template whose bounding box is widened to start at -20,-20. It stores the
     * font and size for completePageCountTemplate. Calling it again replaces any template not yet
     * completed.
     */
    public void definePageCountTemplate(BaseFont baseFont, float size) {
    	m_PageCountTemplate = m_Writer.getDirectContent().createTemplate(100,
    	100);
    	m_PageCountTemplate.setBoundingBox(new Rectangle(-20, -20, 100, 100));
    	m_PageCountFont = baseFont;
    	m_PageCountSize = size;
    }

    public PdfTemplate getPageCountTemplate() {
        return m_PageCountTemplate;
    }
    
    /**
     * An entry with a title becomes an outline node only when the renderer is a
     * PDFPhysicalRenderer and its page was rendered. The index counts physical pages, so +1 gives
     * the PDF page number: rendered pages [1,1,2] and TOC page 2 give index 2, which is PDF page
     * 3. An entry whose title is empty or whose page was not found passes its children to the same
     * parent. Under any other renderer, a titled entry returns without visiting its children.
     */
    private void processTOC(PdfContentByte cb, PdfOutline parent, TOC toc) {
		PdfOutline current = parent;
		String name = toc.getTitle();
		if (StringUtil.notEmpty(name)) {
			int page = toc.getPageNo();
			if (m_Renderer instanceof PDFPhysicalRenderer) {
				int index = ((PDFPhysicalRenderer) m_Renderer).lookupPageIndex(page);
				if (index >= 0) {
					PdfAction action = PdfAction.gotoLocalPage(index + 1,
							new PdfDestination(PdfDestination.XYZ, toc
									.getLeft(), toc.getTop(), 0), m_Writer);
					current = new PdfOutline(parent, action, name);
				}
			}
			else return;
		}
		Iterator<TOC> childIt = toc.getChildIterator();
		while (childIt.hasNext()) {
			processTOC(cb, current, childIt.next());
		}
	}
	
	/**
	 * Clones the shared mapper so this report's encoding map and CJK entries do not change the
	 * static default. If cloning fails, it returns the shared mapper itself. The CJK URL is read
	 * from the page source's render details.
	 */
	private FontMapper registerMapFont(ParameterManager paramManager) {
		try {
			PDFReportFontMapper ret = (PDFReportFontMapper)m_DefaultFontMapper.clone();

			IRenderFactory rf = Elixir
					.get(IRenderFactory.class);
			Map<String, String> fontEncodingMap = rf.getPDFFontEncodingMap();

			ret.mapFontEncoding(fontEncodingMap);

			Config config = Elixir.get(Config.class);
			String mapUrl = m_PageSource.getRenderDetails().getParameterValue(PDFGenerator.CJK_MAPPING_URL);	

			if (StringUtil.notEmpty(mapUrl)) {
				registerCJKFontMap(mapUrl, ret);
			}
			return ret;
		} catch (CloneNotSupportedException cnsex) {
			m_Log.error("Can't clone FontMapper");
		}
		return m_DefaultFontMapper;
	}
	
	   /**
	    * Reads the map as UTF-8 text and skips blank lines and lines starting with #. Each line is
	    * split into an AWT family name and a PDF font name. The encoding comes from the factory's
	    * map and is null if the name is absent. The font is registered as not embedded under all
	    * four AWT style names. Any exception stops reading and is logged, and entries added before
	    * it stay. The reader is closed in finally.
	    */
	   public static void registerCJKFontMap(String mapUrl, DefaultFontMapper fontMapper) {
		    BufferedReader in = null;
            try {
		        IRenderFactory rf = Elixir.get(IRenderFactory.class);
		        
		        InputStream istream = URLLoader.getInputStream(mapUrl);
		        in = new BufferedReader(new InputStreamReader(istream, "UTF-8"));

		        String str = null;
		        // each non-comment line maps a font name to a PDF font name
		        while ((str = in.readLine()) != null) {
		            String line = str.trim();

		            if (line.length()!=0 && !line.startsWith("#")) {
		                String []kv = StringUtil.keyAndValue(line);
		                String enc = null;     
		                enc = rf.getPDFFontEncodingMap().get(kv[1]);	                
		                String []awtNames = getAWTNames(kv[0]);
		                DefaultFontMapper.BaseFontParameters param = new DefaultFontMapper.BaseFontParameters(kv[1]);
		                param.encoding = enc;
		                param.embedded = false;
		                for (int i = 0; i<awtNames.length; i++) {
		                    fontMapper.putName(awtNames[i], param);
		                }
		            }
		        }
            } catch (Exception ex) {
                	m_Log.error("Unable to load CJKFontMap: "+ex, ex);
            } finally {
            	if (in != null) {
            		try { in.close(); } catch (IOException ex) {}
            	}
            }

	    }
	    
		/**
		 * Style names in the same order as the array that getAWTNames returns.
		 */
		public final static String PLAIN = "plain".intern();
	    public final static String BOLD = "bold".intern();
	    public final static String ITALIC = "italic".intern();
	    public final static String BOLD_ITALIC = "bold+italic".intern();
	    public final static String[] STYLES = {PLAIN, BOLD, ITALIC, BOLD_ITALIC};
	    
	/**
	 * Caches the four AWT face names per family in the shared static map, under its lock. The
	 * order is plain, bold, italic, bold-italic, matching STYLES.
	 */
	public static String[] getAWTNames(String elixirFontName) {
		synchronized (m_FontFaceNameMap) {
		String[] names = m_FontFaceNameMap.get(elixirFontName);
	    if (names == null) {
	        names = new String[4];
	        names[0] = getFontName(elixirFontName, false, false, "10");
	        names[1] = getFontName(elixirFontName, true, false, "10");
	        names[2] = getFontName(elixirFontName, false, true, "10");
	        names[3] = getFontName(elixirFontName, true, true, "10");
	        m_FontFaceNameMap.put(elixirFontName, names);
	    }
	    return names;
		}
	}


	/**
	 * Builds a 10-point AWT Font with bold weight and oblique posture as requested, and returns
	 * the face name that AWT resolves for it.
	 */
	private static String getFontName(String faceName, boolean isBold,boolean isItalic, String fontSize) { 
	    Map<TextAttribute, Object> hm = new HashMap<TextAttribute, Object>();
	    hm.put(TextAttribute.FAMILY, faceName); 
	    hm.put(TextAttribute.SIZE, new Float(fontSize)); 
	    hm.put(TextAttribute.WEIGHT, (isBold) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR); 
	    hm.put(TextAttribute.POSTURE, (isItalic) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
	    
	    return new Font(hm).getFontName(); 
	}
	
	/**
	 * This array is parallel to TYPE1_PDF_FONTS: entry i maps to TYPE1_PDF_FONTS[i]. Both must
	 * keep the same length and order.
	 */
	public static final String[] TYPE_TRUE_TYPE_FONTS = {
		/*FontFactory.COURIER*/
		"Courier New",
		"Courier New Bold",
		"Courier New Italic",
        "Courier New Bold Italic",

		/*FontFactory.TIMES_ROMAN*/
		"Times New Roman",
		"Times New Roman Bold",
		"Times New Roman Italic",
		"Times New Roman Bold Italic",
	};
	
    public static final String[] TYPE1_PDF_FONTS = {
    	BaseFont.COURIER, 
		BaseFont.COURIER_BOLD,
		BaseFont.COURIER_OBLIQUE,
		BaseFont.COURIER_BOLDOBLIQUE,

		BaseFont.TIMES_ROMAN,
		BaseFont.TIMES_BOLD,
		BaseFont.TIMES_ITALIC,
		BaseFont.TIMES_BOLDITALIC,
	};
	/**
	 * Maps each of the eight TrueType names to the built-in Type 1 font at the same index, with
	 * CP1252 encoding and no embedding.
	 */
	private static void registerType1Fonts(DefaultFontMapper fontMapper) {
		DefaultFontMapper.BaseFontParameters param;
		for (int i=0;i<TYPE1_PDF_FONTS.length; i++) {

			param = new DefaultFontMapper.BaseFontParameters(TYPE1_PDF_FONTS[i]);
			param.encoding = BaseFont.CP1252;
			param.embedded = false;
			fontMapper.putName(TYPE_TRUE_TYPE_FONTS[i], param);
			
			m_Log.debug("registerType1Fonts: "+TYPE1_PDF_FONTS[i]);
        }
	}
	

	private static final ElxLoggerJ m_Log = ElxLoggerJ
	.getLogger(PDFGenerator.class);
	/**
	 * Read once at class load. Only the presence of each property matters, not its value.
	 */
	public static boolean FORCED_API_MODE = System.getProperties().containsKey("elx.pdf.force.api.mode");
	public static boolean FORCED_GRAPHICS_MODE = System.getProperties().containsKey("elx.pdf.force.graphics.mode");
	public static boolean MERGE_IMAGES = true;
	public static final String CJK_MAPPING_URL = "CJKMappingURL";
	protected PageSource m_PageSource;
	protected LogicalReport m_Logical;
	protected OutputStream m_Output;
	protected PdfWriter m_Writer;
	protected FontMapper m_FontMapper;

	/**
	 * Reset to 72 in initDocument, which may then override it from RenderAsImageDPI.
	 */
	protected int m_DPI = 72;
	protected int m_Type;
	protected boolean m_IsRenderImage;
	protected boolean m_IsCmykTransparencyBlending;
	protected PhysicalRenderer m_Renderer;
	protected Document m_Document;
	protected int m_PageCount;
	protected boolean m_UseTemplatePageCount;
	protected PdfTemplate m_PageCountTemplate;
	protected BaseFont m_PageCountFont;
	protected float m_PageCountSize;
	
	/**
	 * Filled by the static block below, and cloned by registerMapFont for each document.
	 */
	protected static final PDFReportFontMapper m_DefaultFontMapper = new PDFReportFontMapper();	
	protected static Set<String> m_SelectorFontNames = Collections.emptySet();
	protected static boolean m_IsSelector = false;

	// Initialise the default font mapper
	static {
		// Static fields initialise in textual order, so m_Log and m_DefaultFontMapper exist before
		// this block runs. The Type 1 names are registered first. The font directory is added only
		// if the path exists; otherwise the mapper is marked as encoding-mapped without any map.
		// Any exception is logged as a warning, and the mapper keeps whatever was registered
		// before it.
		try{
			IRenderFactory rf = Elixir
					.get(IRenderFactory.class);
			String fontPath = rf.getProperty("alvator.fonts.path");

			m_Log.info("elixir.rml.fonts.path" + ":" + fontPath);
			registerType1Fonts(m_DefaultFontMapper);
			
			if (StringUtil.notEmpty(fontPath) && new File(fontPath).exists()) {
				m_Log.info("Setting fontsPath to " + new File(fontPath).getAbsolutePath());
				m_DefaultFontMapper.insertDirectory(fontPath);
				
				Map<String, String> fontEncodingMap = rf.getPDFFontEncodingMap();
				m_DefaultFontMapper.mapFontEncoding(fontEncodingMap);
				
			} else {
				m_DefaultFontMapper.setPDFEncodingMapped(true); 
				
				m_Log.warn("alvator.fonts.path"+" not setup, font embedding in report" 
						+" for pdf format is not enabled. To setup please change the path "
						+"elixir.rml.fonts.path"+" in etc/application.conf.");
			}
			
			Set<String> fontsSelector = rf.getPDFSelectorFontNames();
			// A non-empty set of selector font names turns off TextRenderer2's optimisation. With
			// no names, the optimisation is turned on.
			if (fontsSelector != null && fontsSelector.isEmpty() == false) {
				m_SelectorFontNames = fontsSelector;
				m_IsSelector = (m_SelectorFontNames.isEmpty() == false);
				
				// switch off PDF optimization if font selector is required.
				TextRenderer2.OPTIMIZED = !m_IsSelector;
			}
			else {
				m_IsSelector = false;
				// ensure OPTIMIZED=true when there is no Font selector
				TextRenderer2.OPTIMIZED = true;
			}
			
			if (m_IsSelector) {
				m_Log.info("Font selection is enabled, PDF optimization is disabled.");
			}
			else {
				m_Log.info("Font selection is disabled, PDF optimization is enabled.");
			}

		} catch (Exception e) {
			//we can live w/o bundle fonts.
			m_Log.warn("Get System font path warning, will use default PDF generation behavior:"+e.toString());
		}
	}
	
	/**
	 * This field is declared after the static block, so it is initialised after that block runs;
	 * the block must not use it.
	 */
	protected static final HashMap<String, String[]> m_FontFaceNameMap = new HashMap<String, String[]>();
}
