/*
 * Builds a logical report model page by page while streamed section renderers walk the raw report,
 * and passes finished pages to a chain of page listeners. Section renderers are pushed and popped
 * as scopes, and the top one supplies the section, page setup and data. Pages, bodies, column sets
 * and the holder that receives new elements are kept as current-state fields, so calls run in
 * order: startReport, addPageSequence, addPage, then body parts, headers and footers, then
 * endReport. A raw-to-logical map links raw elements to their logical results for layout, and it
 * is cleared after each self-contained block.
 */
package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.graphics.font.IFontMeasurerFactory;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.RenderContext;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.engine.Result;
import com.alvator.report2.engine.pl.AuditPageListener;
import com.alvator.report2.engine.pl.BlankRemovalPageListener;
import com.alvator.report2.engine.pl.PageCountListener;
import com.alvator.report2.engine.pl.PageNumberListener;
import com.alvator.report2.js.IProperties;
import com.alvator.report2.logical.layout.LayoutSequencer;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ClipUtil;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.IBody;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.LogicalModelElement;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.renderer.FieldCache;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.GroupHeader;
import com.alvator.report2.raw.model.IRawElementHolder;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.script.ScriptEngine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

public class LogicalRenderContext extends RenderContext 
	implements PageSource
{
	/**
	 * Wraps the caller's listener so that, from the outside in, pages pass through blank removal
	 * and audit (only when a Result is given), then page counting or numbering, then the caller's
	 * listener. getRawReport can run this early because it reads from RenderContainer, not from a
	 * field.
	 */
	public LogicalRenderContext(PageListener listener,Result result)
	{
		super(null);
		m_Result = result;
		if (getRawReport().isKeepPageCount()){
			listener = new PageCountListener(listener);
		}
		else{
			listener = new PageNumberListener(listener);
		}
		if (m_Result != null){
			listener = new AuditPageListener(listener,m_Result);
			listener = new BlankRemovalPageListener(listener);
		}
		m_PageListener = wrapPageListener(listener);
	}

	public boolean isAutoWrap()
	{
		return m_AutoWrap;
	}

	/**
	 * Hook for subclasses; the default returns the chain unchanged. It runs inside the
	 * constructor, before any subclass field initializers.
	 */
	public PageListener wrapPageListener(PageListener pageListener)
	{
		return pageListener;
	}

	public void setRenderStack(RenderStack renderStack)
	{
		// no op
	}

	public Result getResult()
	{
		return m_Result;
	}

	public RawReport getRawReport()
	{
		return RenderContainer.get(RawReport.class);
	}

	/**
	 * Delegates to the top section renderer, so a scope must have been pushed first.
	 */
	public RawElement getRawElementByName(String elementName)
	{
		return m_SectionRenderer.getRawElementByName(elementName);
	}

	public void setLogicalReport(LogicalReport report)
	{
		m_LogicalReport = report;
	}

	public LogicalReport getLogicalReport()
	{
		return m_LogicalReport;
	}

	public RenderDetails getRenderDetails()
	{
		return RenderContainer.get(RenderDetails.class);
	}

	public String getLocaleString()
	{
		return m_Locale.toString();
	}

	public Locale getLocale()
	{
		return m_Locale;
	}
	
	public IProperties getProperties()
	{
		return m_Properties;
	}

	public DuplicateDetector getDuplicateDetector()
	{
		return m_DuplicateDetector;
	}

	public FieldCache getFieldCache()
	{
		return m_FieldCache;
	}

	public com.alvator.data2.Data getData()
	{
		return m_SectionRenderer.getData();
	}
	
	public IFontMeasurer getFontMeasurer(Font font)
	{
		return RenderContainer.get(IFontMeasurerFactory.class).getInstance(font);
	}
	
	public MimeType getMimeType()
	{
		return RenderContainer.current().getMimeType();
	}
	
	/**
	 * For each parameter the data source declares, the plain name is tried first, then the name
	 * prefixed with the source name. Example: for source "sales" and parameter "region", the key
	 * "region" wins over "sales.region". Parameters found under neither key stay unset. Any
	 * exception is logged and null is returned.
	 */
	public DataTable getDataTable(String dataSourceName,Properties parameters)
	{
		DataTable dataTable = null;
		try{
			DataSourceManager dsm = RenderContainer.get(DataSourceManager.class);
			DefaultPushContext context = new DefaultPushContext();
			IDataSource dataSource = dsm.getDataSource(dsm,dataSourceName);
			java.util.List<Parameter> requiredParams = dataSource.getParameters();
			for(Parameter requiredParam : requiredParams){
				String name = requiredParam.getName();
				if (parameters.containsKey(name)){
					context.setParameter(name,parameters.getProperty(name));
				}
				else{
					String qualifiedName = dataSourceName+"."+name;
					if (parameters.containsKey(qualifiedName)){
						context.setParameter(name,parameters.getProperty(qualifiedName));
					}
				}
			}
			dataTable = DataTable.build(context,dataSource);
		}
		catch (Exception ex){
			m_Log.error("getDataTable("+dataSourceName+") : "+ex);
		}
		return dataTable;
	}

	public IDataCacheManager getDataCacheManager()
	{
		return RenderContainer.get(IDataCacheManager.class);
	}
	
	/**
	 * The pushed renderer becomes current. Auto-wrap is turned off for CSV output, or for Excel
	 * and XLSX output, when the raw report disables it for that format. The renderer is then
	 * exposed to scripts as "Renderer".
	 */
	public void pushScope(StreamedSectionRenderer sectionRenderer)
	{
		m_Scope.push(sectionRenderer);
		m_SectionRenderer = sectionRenderer;
		MimeType mimeType = m_SectionRenderer.getRenderer().getMimeType();
		RawReport rawReport = getRawReport();
		if (MimeTypes.CSV().equals(mimeType) && rawReport.isDisableCSVAutoWrap())
		{
			m_AutoWrap = false;
		}
		else if (isExcel(mimeType) && rawReport.isDisableExcelAutoWrap())
		{
			m_AutoWrap = false;
		}
		RenderStack.current().getScriptEngine().define("javascript","Renderer",m_SectionRenderer.getRenderer());
	}
	
	public boolean isExcel(MimeType mimeType)
	{
		return mimeType.equals(MimeTypes.EXCEL()) || mimeType.equals(MimeTypes.XLSX());
	}

	/**
	 * Restores the previous renderer as current, or null once the stack is empty. java.util.Stack
	 * throws EmptyStackException if nothing was pushed.
	 */
	public void popScope()
	{
		m_Scope.pop();
		if (m_Scope.size() > 0){
			m_SectionRenderer = m_Scope.peek();
		}
		else{
			m_SectionRenderer = null;
		}
	}
	
	/**
	 * Swaps the current holder so that addElement calls made during rendering land in
	 * currentHolder, then restores the caller's holder.
	 */
	public void renderChildren(IRawElementHolder parent,ILogicalElementHolder currentHolder)
	{
		ILogicalElementHolder oldHolder = m_CurrentHolder;
		m_CurrentHolder = currentHolder;
		m_SectionRenderer.renderChildren(parent);
		m_CurrentHolder = oldHolder;
	}
	
	public void renderChild(RawModelElement child,ILogicalElementHolder currentHolder)
	{
		ILogicalElementHolder oldHolder = m_CurrentHolder;
		m_CurrentHolder = currentHolder;
		m_SectionRenderer.renderElement(child,null);
		m_CurrentHolder = oldHolder;
	}
	
	/**
	 * Keeps whatever holder is already current.
	 */
	public void renderChild(RawModelElement child)
	{
		m_SectionRenderer.renderElement(child,null);
	}

	public LogicalModelElement getLogicalForRaw(RawModelElement raw)
	{
		return m_RawToLogical.get(raw);
	}
	
	/**
	 * A later element with the same raw replaces the earlier mapping. A holder must be current;
	 * addPageSequence resets it to null.
	 */
	public LogicalElement addElement(LogicalElement element)
	{
		RawModelElement raw = element.getRaw();
		m_RawToLogical.put(raw,element);
		m_CurrentHolder.addLogicalElement(element);
		return element;
	}
	
	/**
	 * Lays out against the current raw-to-logical map before the part is grown or shrunk.
	 */
	public void prepareBodyPart(BodyPart bodyPart)
	{
		layout(bodyPart);
		RenderUtil.growShrinkBodyPart(bodyPart);
	}
	
	/**
	 * After this, lookups resolve only to the body part itself, so elements that follow cannot
	 * refer into its contents.
	 */
	public BodyPart addBodyPart(BodyPart bodyPart)
	{
		doAddBodyPart(bodyPart);
		//
		// Body part content is self contained
		//
		m_RawToLogical.clear(); 
		m_RawToLogical.put(bodyPart.getRaw(),bodyPart);
		return bodyPart;
	}
	
	public void addWatermark(Page page)
	{
		m_CurrentPage.setWatermark(page);
	}
	
	/**
	 * The page setup is looked up by the current section's setup name, through the current
	 * RenderStack.
	 */
	public int getBodyWidth()
	{
		Section section = m_SectionRenderer.getSection();
		PageSetup pageSetup = RenderStack.current().getPageSetup(section.getPageSetup());
		return pageSetup.getBodyWidth();
	}
	
	public PageSetup getPageSetup()
	{
		Section section = m_SectionRenderer.getSection();
		return RenderStack.current().getPageSetup(section.getPageSetup());
	}
	
	public int getColumnWidth()
	{
		Section section = m_SectionRenderer.getSection();
		PageSetup pageSetup = RenderStack.current().getPageSetup(section.getPageSetup());
		return pageSetup.getColumnWidth();
	}
	
	/**
	 * Compares by identity against the raw of each part in the current body only; in columns mode
	 * that is the current column. Returns false before any body exists on the page.
	 */
	public boolean alreadyOnThisPage(GroupHeader header)
	{
		if (m_CurrentBody != null){
			for(Iterator iter = m_CurrentBody.getBodyPartIterator(); iter.hasNext(); ){
				BodyPart next = (BodyPart)iter.next();
				if (next.getRaw() == header){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates a body if needed, appends the part, then runs its onLayout script.
	 */
	protected final void doAddBodyPart(BodyPart bodyPart)
	{
		lazyBodyCreate();
	
		m_CurrentBody.addBodyPart(bodyPart);
		notifyLayout(bodyPart);
	}

	/**
	 * With no columns open, a plain Body is created and attached to the current page, which must
	 * already exist.
	 */
	protected void lazyBodyCreate()
	{
		if (m_CurrentBody == null){
			if (m_CurrentColumns == null){
				m_CurrentBody = new Body();
				m_CurrentPage.setBody((Body)m_CurrentBody);
			}
			else{
				startColumns();
				addColumn();
			}
		}
	}
	
	/**
	 * Only Chunk raws are expected, and a part with no raw is skipped. The script sees the part as
	 * "result" and the current page as "page". Its scope is popped in finally, even if evaluation
	 * throws.
	 */
	protected void notifyLayout(BodyPart bodyPart)
	{
		Chunk chunk = (Chunk)bodyPart.getRaw();
		if (chunk == null){
			return;
		}
		
		Script onLayout = chunk.getOnLayout();
		if (Script.notEmpty(onLayout)){
			ScriptEngine scriptEngine = RenderStack.current().getScriptEngine(); 
			scriptEngine.pushJSScope(chunk);
			try{
				scriptEngine.define("javascript","result",bodyPart);
				scriptEngine.define("javascript","page",m_CurrentPage);
				scriptEngine.evaluate(onLayout);
			} finally{
				scriptEngine.popJSScope();
			}
		}
	}
	
	public void startReport()
	{
		m_PageListener.startReport(this);
	}
	
	/**
	 * The pending page is flushed before the old sequence ends, so listeners get its last page
	 * before endPageSequence. keepBlankPages comes from the current section, so a scope must be
	 * active.
	 */
	public PageSequence addPageSequence(boolean resetPageCount)
	{
		//
		// Add any leftover page before starting the new page sequence
		//
		if (m_CurrentPage != null)
		{	
			m_PageListener.addPage(m_CurrentPage);
			m_CurrentPage = null;
		}

		if (m_CurrentPageSequence != null){
			m_PageListener.endPageSequence(m_CurrentPageSequence);
		}
		m_CurrentHolder = null;
		m_CurrentPageSequence = new PageSequence();
		m_CurrentPageSequence.setKeepBlankPages(m_SectionRenderer.getSection().isKeepBlankPages());
		m_CurrentPageSequence.setResetPageCount(resetPageCount);

		m_PageListener.startPageSequence(m_CurrentPageSequence);
		
		return m_CurrentPageSequence;
	}

	/**
	 * The previous page goes to the listeners. Body and columns are reset so the first body part
	 * creates a fresh body on the new page. This needs a current page sequence for its master
	 * name.
	 */
	public Page  addPage()
	{
		if (m_CurrentPage != null){	
			m_PageListener.addPage(m_CurrentPage);
		}
		m_CurrentPage = new Page();
		m_CurrentBody = null;
		m_CurrentColumns = null;
		
		PageSetup pageSetup = RenderStack.current().getPageSetup(m_CurrentPageSequence.getMasterName());
		m_CurrentPage.setPageSetup(pageSetup);
		
		return m_CurrentPage;
	}
	
	/**
	 * Flushes in the same order as addPageSequence. The field cache is disposed and nulled, so
	 * getFieldCache returns null afterwards.
	 */
	public void endReport()
	{
		//
		// Add any leftover page before starting the end of the report
		//
		if (m_CurrentPage != null)
		{
			m_PageListener.addPage(m_CurrentPage);
			m_CurrentPage = null;
		}

		if (m_CurrentPageSequence != null){
			m_PageListener.endPageSequence(m_CurrentPageSequence);
			m_CurrentPageSequence = null;
		}
		m_PageListener.endReport(this);
		
		m_FieldCache.dispose();
		m_FieldCache = null;
	}

	/**
	 * The Columns block is itself added as a body part of the current body. It then becomes
	 * current with no body until addColumn supplies a column.
	 */
	public Columns startColumns()
	{
		Columns columns = new Columns();
		doAddBodyPart(columns);
		m_CurrentColumns = columns;
		m_CurrentBody = null;
		return m_CurrentColumns;
	}

	public Column addColumn()
	{
		// Adds a column to the current column list, making the new column current.
		Section section = m_SectionRenderer.getSection();
		PageSetup pageSetup = RenderStack.current().getPageSetup(section.getPageSetup());

		Column column = new Column();
		// Width and spacing come from the current section's page setup, so every column in a block
		// matches.
		column.setWidth(pageSetup.getColumnWidth());
		column.setSpaceAfter(pageSetup.getColumnSpacing());
		
		m_CurrentColumns.addColumn(column);
		m_CurrentBody = column;
		return column;
	}

	/**
	 * Later body parts go into the page body after the columns block.
	 */
	public void endColumns()
	{
		m_CurrentColumns = null;
		m_CurrentBody = m_CurrentPage.getBody();
	}

	/**
	 * Layout uses the mappings gathered for the header's own content, and the header is clipped to
	 * its holder before the map is cleared.
	 */
	public void setPageHeader(PageHeader pageHeader)
	{
		layout(pageHeader);
		ClipUtil.clipHolder(pageHeader);
		m_CurrentPage.setPageHeader(pageHeader);
		//
		// Header content is self contained
		//
		m_RawToLogical.clear();
	}

	public void setPageFooter(PageFooter pageFooter)
	{
		layout(pageFooter);
		ClipUtil.clipHolder(pageFooter);
		m_CurrentPage.setPageFooter(pageFooter);
		//
		// Footer content is self contained
		//
		m_RawToLogical.clear();
	}

	public int getTOCLevel()
	{
		return m_TOCLevel;
	}

	/**
	 * Unbounded counter; callers are expected to pair each increment with a decrement.
	 */
	public void incTOCLevel()
	{
		m_TOCLevel++;
	}

	public void decTOCLevel()
	{
		m_TOCLevel--;
	}

	/**
	 * Overridable hook; this class does nothing on page break.
	 */
	protected void pageBreak(boolean padRequired)
	{
		// no op
	}
	
	protected void ensureHeightAvailable(int requiredHeight)
	{
		// no op
	}
	
	protected void layout(LogicalElementHolder reportElement)
	{
		LayoutSequencer.layout(reportElement,m_RawToLogical);
	}

	protected Result m_Result;

	/**
	 * Stack of active section renderers; its top is always mirrored in m_SectionRenderer.
	 */
	protected Stack<StreamedSectionRenderer> m_Scope = new Stack<>();
	
	protected LogicalReport m_LogicalReport;

	protected PageListener m_PageListener;
	protected PageSequence m_CurrentPageSequence;
	protected Page m_CurrentPage;
	/**
	 * Either the page's Body or the current Column; null means no body has been created yet for
	 * the current page or column block.
	 */
	protected IBody m_CurrentBody;
	protected Columns m_CurrentColumns;
	protected ILogicalElementHolder m_CurrentHolder;

	/**
	 * Maps each raw element to its latest logical element since the last self-contained block was
	 * added; LayoutSequencer reads it.
	 */
	protected Map<RawModelElement, LogicalModelElement> m_RawToLogical = new HashMap<>();
	
	protected Locale m_Locale;
	protected IProperties m_Properties = new PropertiesImpl();
	
	protected DuplicateDetector m_DuplicateDetector = new DuplicateDetector(); 	

	protected FieldCache m_FieldCache = new FieldCache();

	protected StreamedSectionRenderer m_SectionRenderer;
	
	protected int m_TOCLevel;


	/**
	 * Starts true; only pushScope changes it, and only to false.
	 */
	protected boolean m_AutoWrap = true;
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LogicalRenderContext.class);
	
	/**
	 * Reads properties from whichever RenderStack is current at call time rather than taking a
	 * copy. Setting a property is not supported and only logs an error.
	 */
	static private class PropertiesImpl implements IProperties
	{
		@Override
		public String get(String name)
		{
			return RenderStack.current().getProperty(name);
		}
		
		@Deprecated
		@Override
		public String getProperty(String name)
		{
			return RenderStack.current().getProperty(name);
		}

		@Deprecated
		public void setProperty(String name, String value)
		{
			m_Log.error("PropertiesImpl.setProperty not implemented");
		}
	}
}
