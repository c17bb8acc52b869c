package com.alvator.report2.logical;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeType;
import com.alvator.arch.StringUtil;
import com.alvator.arch.job.JobLogging;
import com.alvator.data2.DataException;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.js.BasicScope;
import com.alvator.report2.IRenderFactory;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.RenderException;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.data.RecordSource;
import com.alvator.report2.engine.SectionEngine;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Empty;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalModelElement;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.renderer.DetailRenderer;
import com.alvator.report2.logical.renderer.GroupFooterRenderer;
import com.alvator.report2.logical.renderer.GroupHeaderRenderer;
import com.alvator.report2.logical.renderer.IChunkRenderer;
import com.alvator.report2.logical.renderer.ILogicalRenderer;
import com.alvator.report2.logical.renderer.SectionFooterRenderer;
import com.alvator.report2.logical.renderer.SectionHeaderRenderer;
import com.alvator.report2.raw.RMLUtil;
import com.alvator.report2.raw.model.BasicRawElementHolder;
import com.alvator.report2.raw.model.Chunk;
import com.alvator.report2.raw.model.Detail;
import com.alvator.report2.raw.model.Group;
import com.alvator.report2.raw.model.GroupFooter;
import com.alvator.report2.raw.model.GroupHeader;
import com.alvator.report2.raw.model.IRawElementHolder;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.report2.raw.model.PageFooter;
import com.alvator.report2.raw.model.PageHeader;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.SectionFooter;
import com.alvator.report2.raw.model.SectionHeader;
import com.alvator.report2.raw.model.SectionInvocation;
import com.alvator.report2.script.ScriptEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *	This class takes a RawReport (the parsed RML) and a reference to
 *	a Section in that RawReport and generates a LogicalReport (Fully Normalized
 *	POJO Model representing what is to be printed).
 */
public class StreamedSectionRenderer {

	/**
	 * 	Create the Section Renderer.
	 *
	 *	@param pReport the LogicalReport being rendered.
	 */
	public StreamedSectionRenderer(LogicalReport pReport) {
		m_LogicalReport = pReport;
		m_LogicalRenderer = RenderContainer.get(LogicalRenderer.class);
		m_LogicalRenderContext = RenderStack.current().getContext();
		m_ScriptEngine = RenderStack.current().getScriptEngine();
		m_RenderFactory = Elixir.get(IRenderFactory.class);
	}

	/**
	 *	Get the Render Context that is being used to render this
	 *	section.
	 *
	 *	@return	the Render Context
	 */
	public LogicalRenderContext getRenderContext() {
		return m_LogicalRenderContext;
	}

	/**
	 *	Get the Renderer for this Section which can be passed to
	 *	scripts. It provides a useful interface to this section.
	 *
	 *	@return	the renderer
	 */
	public IRenderer getRenderer() {
		return new RendererWrapper();
	}

	/**
	 *	This is a Renderer implementation which is provided to
	 *	Scripts. It is passed to the Script execution engine as the
	 *	"Renderer" property of the script scope.
	 */
	public class RendererWrapper implements IRenderer {

		/**
		 * Break a page.
		 * @throws RenderException exception during rendering process
		 */
		public void pageBreak() throws RenderException {
			m_LogicalRenderContext.pageBreak(false);
		}

		/**
		 * Break a page.
		 * @param pForced force the page break irrespective of the startOnFirstPage
		 * @throws RenderException exception during rendering process
		 */
		public void pageBreak(boolean pForced) throws RenderException {
			m_LogicalRenderContext.pageBreak(pForced);
		}

		/**
		 * Return the underlying RawReport
		 * @return the raw report being rendered
		 */
		public RawReport getRawReport() {
			return m_LogicalRenderer.getRawReport();
		}

		/**
		 * Return the logical report being rendered.
		 * @return the logical report being rendered
		 */
		public LogicalReport getLogicalReport() {
			return m_LogicalRenderer.getLogicalReport();
		}

		/**
		 * Return the current raw element (RawElement) with the given name
		 * @param pName the name of the raw element to look for
		 * @return the raw element.
		 */
		public RawElement getRawElementByName(String pName) {
			return StreamedSectionRenderer.this.getRawElementByName(pName);
		}

		/**
		 * Return the logical element rendered for the raw element with the given name
		 * @param pName the name of the raw element to look for
		 * @return the element, or null if there is no raw element with that name.
		 */
		public LogicalElement getLogicalElementByName(String pName) {
			RawElement raw = StreamedSectionRenderer.this.getRawElementByName(pName);
			if(raw != null) {
				return (LogicalElement)m_LogicalRenderContext.getLogicalForRaw(raw);
			}
			return null;
		}

		/**	
		 * Execute the given SourceString
		 *
		 * @param pLanguage	the name of the source language
		 * @param pName the name of the script source
		 * @param pSource the actual source of the script to execute
		 */
		public void exec(String pLanguage, String pName, String pSource) {
			m_LogicalRenderer.eval(pLanguage, pName, pSource);
		}

		/**	
		 * Execute the given SourceString and return the result
		 *
		 * @param pLanguage	the name of the source language
		 * @param pName the name of the script source
		 * @param pSource the actual source of the script to execute
		 */
		public Object eval(String pLanguage, String pName, String pSource) {
			return m_LogicalRenderer.eval(pLanguage, pName, pSource);
		}

		/**
		 * Return the Mime type currently configured
		 * @return the mime type
		 */
		public MimeType getMimeType() {
			return m_LogicalRenderContext.getMimeType();
		}
	}

	/**
	 * 	Process a Section from the RawReport and add it to the Logical Report.
	 *
	 *	@param pReport the RawReport
	 *	@param pSection the Section of the RawReport to render.
	 *	@param pDataHolder Data holder Details.
	 *	@throws RenderException Exception during rendering process
	 *	@throws DataException Exception during Data processing process
	 *	@return one more than the record index of the last record processed.
	 */
	public int process(IResourceProvider pReport, Section pSection, DataHolder pDataHolder) throws RenderException, DataException {
		m_Report = pReport;
		m_Section = pSection;

		RenderStack rStack = RenderStack.current();
		IResourceProvider rProvider = m_Section.getRawReport();
		boolean pushedReport = false;
		// A section whose RawReport differs from the caller's provider gets its own stack entry so
		// names resolve against it; pushedReport ensures the outer finally pops only what was
		// pushed here.
		if(rProvider != m_Report) { 
			rStack.push(rProvider, m_LogicalRenderContext);
			pushedReport = true;
		}

		// Setup the paginator, if required.
		if(!setupPaginator()) {
			// Returning 0 here happens before any stack cleanup, so a subclass that refuses
			// pagination after the push above leaves that entry on the RenderStack.
			return 0;
		}

		try {

			// Ensure the data source has been set.
			if(pDataHolder.getDataSource() == null) {
				pDataHolder.setDataSource(m_Section.getDataSource());
			}

			String dataSourceName = pDataHolder.getDataSourceName();
			boolean tabulate = pDataHolder.isTabulate();
			IDataSource dataSource = pDataHolder.getIDataSource();

			DefaultPushContext ctx = new DefaultPushContext();
			ctx.setParameters(pDataHolder.getProperties());

			m_DataSink = new DataSink(this, pSection, dataSourceName, ctx);
			m_RecordSource = new RecordSource(ctx, dataSource);

			if(tabulate) {
				m_RecordSource.tabulate();
			}
			try {

				Script renderIf = m_Section.getRenderIf();
				Script onBegin = m_Section.getOnRenderBegin();
				Script onEnd = m_Section.getOnRenderEnd();
				// The section itself becomes a script scope only when at least one of its scripts
				// has content, so sections without scripts cost one scope push, not two.
				boolean changeScope = Script.notEmpty(renderIf) || Script.notEmpty(onBegin) || Script.notEmpty(onEnd);

				IDataCacheManager dataManager = RenderContainer.get(IDataCacheManager.class);

				// Define the base JavaScript Scope.
				BasicScope jsScope = new BasicScope();
				jsScope.put("Section", pSection);
				jsScope.put("Renderer", new RendererWrapper());
				jsScope.put("Data", m_DataSink);
				jsScope.put("DataSource", m_RecordSource.getSource());
				jsScope.put("DataCacheManager", dataManager, IDataCacheManager.class);
				// The base scope is pushed first and popped last; the finally below pops in
				// reverse order, so both pushes must stay paired with it.
				m_ScriptEngine.pushJSScope(jsScope);
				if(changeScope)
					m_ScriptEngine.pushJSScope(pSection);
				try {

					boolean render = true;

					// Define all the groups...
					buildGroups(ctx);

					if((renderIf != null)) {
						// Only an explicit Boolean FALSE suppresses the section; null, any other
						// object or a non-boolean result leaves it rendered.
						render = !Boolean.FALSE.equals(m_ScriptEngine.evaluate(renderIf));
					}

					if(render) {
						// Fire the onRenderBegin script...
						if(onBegin != null) {
							m_ScriptEngine.evaluate(onBegin);
						}

						// Push the records through the data sink.
						renderDetails(ctx);

						// Fire the onRenderEnd script...
						if(onEnd != null) {
							m_ScriptEngine.evaluate(onEnd);
						}

					} else {
						m_Log.info("Section " + m_Section.getName() + " turned off by RenderIf script");
					}
				} finally {
					if(changeScope)
						m_ScriptEngine.popJSScope();

					m_ScriptEngine.popJSScope(); // jsScope
				}

			} finally {
				// The record source is disposed and cleared even when rendering throws, so later
				// calls that touch m_RecordSource after process() returns will see null.
				m_RecordSource.dispose();
				m_RecordSource = null;
			}
		} finally {
			if(pushedReport) {
				rStack.pop();
			}
		}
		
		// The sink's record index is zero based, so after records 0..4 this returns 5; the result
		// assumes m_DataSink was created, which holds once the try block was entered.
		return m_DataSink.getRecordIndex()+1;
	}
		
	/**
	 * Setup the Paginator, if required
	 */
	protected boolean setupPaginator() {
		return true;
	}

	/**
	 * 	return the paginator, if any.
	 *	@return the paginator.
	 */
	public IPaginator getPaginator() {
		return null; // OVERRIDE IF NEEDED.
	}

	/**
	 * 	Return the section being processed
	 *	@return section being processed
	 */
	public Section getSection() {
		return m_Section;
	}

	/**
	 * 	Return the resource provider of the report being processed
	 *	@return resource provider being processed
	 */
	public IResourceProvider getResourceProvider() {
		return m_Report;
	}

	/**
	 * 	Return the report being processed
	 *	@return report being processed
	 */
	public LogicalReport getLogicalReport() {
		return m_LogicalReport;
	}

	/**
	 * Return the Raw Element in the currently processing 
	 * section with a given name
	 * @param pName the name to search
	 * @return the raw element
	 */
	public RawElement getRawElementByName(String pName) {
		// The name map is built lazily on first lookup and then kept, so it reflects the section
		// current at that time; it is not rebuilt if m_Section changes.
		if(m_RawNameMap == null) {
			buildRawNameMap();
		}

		return (RawElement)m_RawNameMap.get(pName);
	}

	/**
	 *	Dispose of the renderer.
	 */
	public void dispose() {
		// LATER
	}


	/*************************************************************************
	 *	Internals
	 */
	protected void buildGroups(PushContext pCtx) throws DataException {
		Iterator<Group> groups = m_Section.getGroupIterator();

		// sortAndGroup runs only when the section has at least one group, even if every group is
		// skipped as "None"/"None".
		if(groups.hasNext()) {
			while(groups.hasNext()) {
				Group g = groups.next();

				String sortOrder = g.getSortOrder();
				String groupOn = g.getGroupOn();
				// A group with both sort order and grouping set to "None" adds no sort field.
				if("None".equals(sortOrder) && "None".equals(groupOn)) {
					continue;
				}
				String groupData = g.getGroupData();
				String fieldVal = g.getField();

				m_RecordSource.setSortField(fieldVal, sortOrder, groupOn, groupData);
			}
			m_Log.debug("Sorting and grouping");
			m_RecordSource.sortAndGroup(pCtx);
		}
	}

	/**
	 *	Get the Data source used...
	 *
	 * @return	the Data used.
	 */
	public com.alvator.data2.Data getData() {
		return m_DataSink;
	}

	protected void renderDetails(PushContext pCtx) throws RenderException {
		// The renderer is pushed as the context scope for the whole record push and popped in
		// finally, so data errors caught below cannot leave it on the stack.
		m_LogicalRenderContext.pushScope(this);
		try {
			m_RecordSource.pushTo(pCtx, m_DataSink);	// Records processed as they come
		} catch(Exception ex) {
			// Data processing failures are logged, not rethrown, so process() still runs
			// onRenderEnd and returns a record count after a failed push.
			m_Log.error("renderDetails Data processing exception: " + ex, ex);
		} finally {
			m_LogicalRenderContext.popScope();
		}
	}

	/**
	 * Render the Section Header, if any
	 *	@return true if anything rendered.
	 *	@throws RenderException error during render
	 */
	public boolean renderSectionHeader() throws RenderException {

		// Push the record scope...
		m_ScriptEngine.pushJSScope(m_DataSink.getRecordScope());

		// Each section header begins a new page sequence and page, so the header is always laid
		// out at the top of a fresh page.
		startOfPageSequence();
		startOfPage();

		if(m_Section.isShowSectionHeader()) {
			SectionHeader sectionHeader = m_Section.getSectionHeader();
			if(sectionHeader != null && sectionHeader.isVisible()) {
				return renderChunk(sectionHeader, sectionHeader);
			} 
		}
		return false;	// Nothing rendered.
	}

	/**
	 * render PageHeader if any.
	 */
	protected boolean renderPageHeader() throws RenderException {
		PageHeader pageHeader = m_Section.getPageHeader();
		if(pageHeader != null && pageHeader.isVisible()) {
			return renderElement(pageHeader, null);

		} else {
			return false;
		}
	}

	/**
	 * render GroupHeaders, if any.
	 *
	 * @param pGroup the Group Header's group.
	 * @param pRepeat repeat or not ?
	 */
	public void renderGroupHeader(Group pGroup, boolean pRepeat) throws RenderException {
		if(!pGroup.isGroupHeaderVisible()) {
			return;
		}
		GroupHeader groupHeader = pGroup.getGroupHeader();
		if(groupHeader != null && groupHeader.isVisible()) {

			// Header numbers count every rendering, including repeats; the repeat number restarts
			// at 1 on a fresh header and climbs only on repeats, e.g. 1, 2, 3 across two page
			// breaks.
			groupHeader.setHeaderNo(groupHeader.getHeaderNo() + 1);
			groupHeader.setRepeatNo(pRepeat ? groupHeader.getRepeatNo() + 1 : 1);

			// Repeated headers pass no force target, so their force-new-page setting cannot
			// trigger further page breaks while repeating after a break.
			if(pRepeat) {
				renderChunk(groupHeader, null);
			} else {
				renderChunk(groupHeader, groupHeader);
			}
		}
	}

	/**
	 * render GroupFooter, if any.
	 * @param pGroup the group.
	 */
	public void renderGroupFooter(Group pGroup) throws RenderException {
		GroupHeader groupHeader = pGroup.getGroupHeader();
		// A footer appears in the table of contents only if its header is both enabled for the
		// group and visible, and the header itself is marked for the table of contents.
		boolean footShownInTOC = pGroup.isGroupHeaderVisible() && groupHeader != null && groupHeader.isVisible();
		GroupFooter groupFooter = pGroup.getGroupFooter();
		if(pGroup.isGroupFooterVisible() && groupFooter != null && groupFooter.isVisible()) {
			groupFooter.setTableOfContents(footShownInTOC && groupHeader != null && groupHeader.isTableOfContents());

			groupFooter.setFooterNo(groupFooter.getFooterNo() + 1);

			renderChunk(groupFooter, groupFooter);
		}
		// The level the header raised is lowered after the footer, even when no footer is rendered.
		if(footShownInTOC && groupHeader.isTableOfContents()) {
			m_LogicalRenderContext.decTOCLevel();
		}
	}

	/**
	 * renderDetail chunk
	 * @param pSection the section which is processing.
	 */
	public boolean renderDetail(Section pSection) throws RenderException {
		Detail detail = pSection.getDetail();
		if(detail != null && detail.isVisible()) {
			return renderChunk(detail, detail);
		} else {
			return false;	// Nothing rendered.
		}
	}

	/**
	 * render PageFooter, if any.
	 */
	protected boolean renderPageFooter() throws RenderException {

		PageFooter pageFooter = m_Section.getPageFooter();
		if(pageFooter != null && pageFooter.isVisible()) {
			return renderElement(pageFooter, null);
		} else {
			return false;
		}
	}

	/**
	 * render the section footer, if any, and pop the record scope.
	 */
	public boolean renderSectionFooter() throws RenderException {
		SectionHeader sectionHeader = m_Section.getSectionHeader();
		boolean result = false;
		if(m_Section.isShowSectionFooter()) {
			SectionFooter sectionFooter = m_Section.getSectionFooter();
			if(sectionFooter != null && sectionFooter.isVisible()) {
				if(sectionHeader != null) {
					sectionFooter.setTableOfContents(sectionHeader.isTableOfContents());
				}
				result = renderChunk(sectionFooter, sectionFooter);
			}
		}
		// The level a shown header raised is lowered even when no footer is rendered.
		if(m_Section.isShowSectionHeader() && sectionHeader != null && sectionHeader.isVisible() && sectionHeader.isTableOfContents()) {
			m_LogicalRenderContext.decTOCLevel();
		}
		// Pops the record scope pushed in renderSectionHeader, whether or not a footer was
		// rendered.
		m_ScriptEngine.popJSScope();
		return result;
	}

	/**
	 * render the given Chunk
	 * @param pChunk the chunk to render
	 * @param pForceTarget the element which is tested for forcing a new page, or NULL
	 * @return true if something was rendered
	 * @throws RenderException render error
	 */
	public boolean renderChunk(Chunk pChunk, RawElementHolder pForceTarget) throws RenderException {
		Script renderIf = pChunk.getRenderIf();
		Script onBegin = pChunk.getOnRenderBegin();
		Script onEnd = pChunk.getOnRenderEnd();
		boolean changeScope = Script.notEmpty(renderIf) || Script.notEmpty(onBegin) || Script.notEmpty(onEnd);

		if(changeScope) {
			m_ScriptEngine.pushJSScope(pChunk);
		}

		try {
			if(renderIf != null) {
				if(Boolean.FALSE.equals(m_ScriptEngine.evaluate(renderIf))) {
					return false;	// Nothing Rendered
				}
			}

			// The page break before the chunk comes after RenderIf, so a suppressed chunk never
			// forces a new page.
			if(forceBefore(pForceTarget)) {
				m_LogicalRenderContext.pageBreak(false);
			}
			BodyPart result = null;
			String tag = pChunk.getTagName();
			IChunkRenderer chunkRenderer = getChunkRenderer(tag);

			if(chunkRenderer != null) {

				// Pre-test for fixed sized based on size.
				if(PRE_TEST_FIXED_SIZE && !pChunk.isGrowable() && !(pChunk.isShrinkable())) {
					int h = pChunk.getHeight();
					m_LogicalRenderContext.ensureHeightAvailable(h);
				}

				try {
					if(onBegin != null) {
						m_ScriptEngine.evaluate(onBegin);
					}
					result = chunkRenderer.render(m_LogicalRenderContext, pChunk);
					if(result != null) {
						m_LogicalRenderContext.prepareBodyPart(result);
						if(onEnd != null) {
							// expose the result for the onRenderEnd script...
							m_ScriptEngine.define("javascript", "result", result);
							m_ScriptEngine.evaluate(onEnd);
							m_ScriptEngine.undefine("javascript", "result");
						}
					}

					// Pop the chunk scope before the body part is added.
					if(changeScope) {
						m_ScriptEngine.popJSScope();
						changeScope = false;
					}

					if(result != null) {
						m_LogicalRenderContext.addBodyPart(result);
					}
				} catch(RenderException rx) {
					m_Log.error("Render chunk: " + rx);
					JobLogging.exception(rx);
				} catch(Exception ex) {
					m_Log.error("Render failure: " + ex, ex);
					JobLogging.exception(ex);
				}
			} else {
				m_Log.warn("No renderer for: " + pChunk.getTagName());
			}

			if(forceAfter(pForceTarget)) {
				m_LogicalRenderContext.pageBreak(false);
			}
		} finally {
			if(changeScope) {		// Only if not already popped above.
				m_ScriptEngine.popJSScope();
			}
		}

		// True is returned even when no renderer exists or rendering failed; only RenderIf
		// returning FALSE yields false.
		return true;
	}

	/**
	 * get the renderer for the given chunk tag name.
	 * @return a renderer, or null if none is registered for the tag.
	 */
	protected IChunkRenderer getChunkRenderer(String pTagName) {
		return m_ChunkRenderers.get(pTagName);
	}


	/**
	 * renderElement
	 * @param pRawModelElement the element to render
	 * @param pForceTarget the force new page target or NULL
	 * @return true if something was rendered
	 * @throws RenderException render error
	 */
	public boolean renderElement(RawModelElement pRawModelElement, RawElementHolder pForceTarget) throws RenderException {

		Script renderIf = pRawModelElement.getRenderIf();
		Script onBegin = pRawModelElement.getOnRenderBegin();
		Script onEnd = pRawModelElement.getOnRenderEnd();
		boolean changeScope = Script.notEmpty(renderIf) || Script.notEmpty(onBegin) || Script.notEmpty(onEnd);

		if(changeScope) {
			m_ScriptEngine.pushJSScope(pRawModelElement);
		}

		try {
			if(renderIf != null) {
				if(Boolean.FALSE.equals(m_ScriptEngine.evaluate(renderIf))) {
					// A suppressed non-chunk element leaves an Empty of the same position and
					// width, keeping layout that depends on it in place; a suppressed chunk leaves
					// nothing.
					if(!(pRawModelElement instanceof Chunk)) {	// Leave an empty placeholder for a non-chunk
						Empty empty = new Empty();
						empty.setRaw(pRawModelElement);
						empty.setLeft(pRawModelElement.getLeft());
						empty.setTop(pRawModelElement.getTop());
						empty.setWidth(pRawModelElement.getWidth());
						m_LogicalRenderContext.addElement(empty);
					}
					return false;	// Nothing Rendered.
				}
			}

			if(forceBefore(pForceTarget)) {
				m_LogicalRenderContext.pageBreak(false);
			}
			ILogicalRenderer renderer;

			// Unlike renderChunk, onRenderBegin here runs after the forced page break and even
			// when no renderer exists for the tag.
			if(onBegin != null) {
				m_ScriptEngine.evaluate(onBegin);
			}
			String tag = pRawModelElement.getTagName();
			renderer = m_RenderFactory.getLogicalRenderer(tag);
			if(renderer != null) {
				try {
					renderer.render(m_LogicalRenderContext, pRawModelElement);
				} catch(RenderException rx) {
					m_Log.error("Render element: " + rx);
				} catch(Exception ex) {
					m_Log.error("Render failure: " + ex, ex);
				}
			} else {
				m_Log.warn("No renderer for: " + pRawModelElement.getTagName());
			}

			if(forceAfter(pForceTarget)) {
				m_LogicalRenderContext.pageBreak(false);
			}

			if(onEnd != null) {
				// expose the result for the onRenderEnd script...
				LogicalModelElement result = m_LogicalRenderContext.getLogicalForRaw(pRawModelElement);
				if(result != null) {
					m_ScriptEngine.define("javascript", "result", result);
				}
				m_ScriptEngine.evaluate(onEnd);
				if(result != null) {
					m_ScriptEngine.undefine("javascript", "result");
				}
			}
		} finally {
			if(changeScope) {
				m_ScriptEngine.popJSScope();
			}
		}

		return true;
	}

	/**
	 * Render the children of the given container
	 * @param pHolder the raw element container
	 * @throws RenderException render error
	 */
	public void renderChildren(IRawElementHolder pHolder) throws RenderException {
		Iterator<RawModelElement> iter = pHolder.getRawElementIterator();
		while(iter.hasNext()) {
			renderElement(iter.next(), null);
		}
	}

	/**
	 *Start of a PageSequence
	 */
	public void startOfPageSequence() throws RenderException {
		m_LogicalRenderContext.addPageSequence(m_Section.isResetPageCount()).setMasterName(m_Section.getPageSetup());
	}


	/**
	 *Start of a PageSequence
	 * @param pResetPageNum true to reset the page number.
	 */
	public void startOfPageSequence(boolean pResetPageNum) throws RenderException {
		m_LogicalRenderContext.addPageSequence(pResetPageNum).setMasterName(m_Section.getPageSetup());
	}

	/**
	 * Start of the Page...
	 */
	protected void startOfPage() throws RenderException {
		m_LogicalRenderContext.addPage();

		SectionInvocation watermark = m_Section.getWatermark();
		if(watermark != null) {
			String sName = watermark.getSectionName();
			// Render the watermark page, if any...
			if(StringUtil.notEmpty(sName)) {
				try {
					Section section = null;
					String rName = watermark.getReportName();
					if(StringUtil.isEmpty(rName)) {
						section = m_Report.getSection(sName);
					} else {
						// A watermark from another report is read from a file resolved through the
						// current RenderStack; a missing file is caught below as an IOException
						// and only logged.
						RawReport report = RMLUtil.readRML(RenderStack.current().getFile(rName));
						if(report != null) {
							section = report.getSection(sName);
						}
					}

					if(section != null) {
						String dataSourceName = watermark.getDataSourceName();
						DataHolder holder = new DataHolder(dataSourceName);
						SectionEngine sectionEngine = new SectionEngine();
						try {
							LogicalReport snap = null;

							// The watermark section is rendered with the same engine mode as this
							// renderer, so paged output gets a paged watermark.
							if(this instanceof PagedSectionRenderer) {
								snap = sectionEngine.renderPaged(m_Report, section, holder);
							} else {
								snap = sectionEngine.render(m_Report, section, holder);
							}
							// Only the first page of the first page sequence is used as the
							// background; further watermark pages are ignored.
							if(snap != null && snap.getPageSequenceCount() > 0) {
								PageSequence pSeq = snap.getPageSequence(0);
								if(pSeq.getPageCount() > 0) {
									Page page = pSeq.getPage(0);
									m_LogicalRenderContext.addWatermark(page);	// Add the watermark page as a background
								}
							}
						} catch(Exception ex) {
							m_Log.error("Exception rendering watermark: " + ex, ex);
						}
					} else {
						m_Log.error("Watermark section \"" + watermark + "\" not found");
					}
				} catch(IOException ex) {
					m_Log.error("Watermark section \"" + watermark + "\" not found : " + ex, ex);
				}
			}
		}
	}

	/**
	 * Page break
	 * @throws RenderException render error
	 */
	public void pageBreak(boolean pForced) throws RenderException {
		//	LATER
	}

	/**
	 * Ensure the given height is available on the current page.
	 * @param pHeight the height requested.
	 */
	public void ensureHeightAvailable(int pHeight) {
	}

	/**
	 * Return the height used by the repeat GroupHeaders.
	 * @return the height
	 */
	public int getRepeatGroupHeadersHeight() {
		return 0;
	}

	/**
	 * Page break logic - render in all the repeat group headers.
	 */
	protected void renderRepeatGroupHeaders() {
		// OVERRIDE IF NEEDED.
	}

	/********************************************************************
	 *	Internals
	 */
	protected void buildRawNameMap() {
		m_RawNameMap = new HashMap<String, RawModelElement>();

		// Add the Page Header to the Map
		addToRawMap(m_Section.getPageHeader());
		
		// Add the Section Header...
		addToRawMap(m_Section.getSectionHeader());
		
		// Add the Section Footer...
		addToRawMap(m_Section.getSectionFooter());
		
		// Add the page footer...
		addToRawMap(m_Section.getPageFooter());

		// Add the Group Headers and Footers...
		Iterator<Group> iter = m_Section.getGroupIterator();
		while(iter.hasNext()) {
			Group group = iter.next();
			addToRawMap(group.getGroupHeader());
			addToRawMap(group.getGroupFooter());
		}

		// Add the Detail
		addToRawMap(m_Section.getDetail());
	}

	protected void addToRawMap(BasicRawElementHolder pHolder) {
		if(pHolder == null) {
			return;
		}
		Iterator<RawModelElement> iter = pHolder.getRawElementIterator();
		while(iter.hasNext()) {
			RawModelElement mElem = iter.next();
			if(mElem instanceof RawElement) {
				String elName = ((RawElement)mElem).getName();
				// The first element with a name wins; order of traversal is page header, section
				// header, section footer, page footer, groups, then detail, so duplicates in later
				// parts are hidden.
				if(!m_RawNameMap.containsKey(elName)) {
					m_RawNameMap.put(elName, mElem);
				}
			}
			// Nested holders are walked recursively so elements inside containers are found by
			// name as well.
			if(mElem instanceof BasicRawElementHolder) {
				addToRawMap((BasicRawElementHolder)mElem);
			}
		}
	}

	protected static boolean forceBefore(RawElementHolder pHolder) {

		if(pHolder == null) {
			return false;	// Not applicable.
		}

		String val = pHolder.getForceNewPage();
		boolean result = false;

		if(val != null) {
			// Values are compared exactly, so "Before", "After" and "Before and After" act; any
			// other spelling or case is treated as no forced break.
			result = val.equals("Before") ||
					 val.equals("Before and After");
		}

		return result;
	}

	protected static boolean forceAfter(RawElementHolder pHolder) {

		if(pHolder == null) {
			return false;	// Not applicable.
		}

		String val = pHolder.getForceNewPage();
		boolean result = false;

		if(val != null) {
			result = val.equals("After") ||
					 val.equals("Before and After");
		}

		return result;
	}

	/********************************************************************
	 *	Properties
	 */
	protected IRenderFactory m_RenderFactory;

	protected LogicalRenderer m_LogicalRenderer;
	protected LogicalRenderContext m_LogicalRenderContext;
	protected IResourceProvider m_Report;
	protected LogicalReport m_LogicalReport;
	protected Section m_Section;

	protected ScriptEngine m_ScriptEngine;

	protected RecordSource m_RecordSource;
	protected DataSink m_DataSink;

	////////////////////////////////////////////////////////////////////////////
	//	Logging.

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(StreamedSectionRenderer.class);

	/////////////////////////////////////////////////////////////////////
	//	Cache of the various elements of the Raw Report by Name.    

	protected Map<String,RawModelElement> m_RawNameMap;

	/////////////////////////////////////////////////////////////////////
	//	Static Data.

	// Chunk Based Renderers...

	private static Map<String,IChunkRenderer> m_ChunkRenderers = new HashMap<String,IChunkRenderer>();
	static {
		m_ChunkRenderers.put("detail", new DetailRenderer());
		m_ChunkRenderers.put("section-header", new SectionHeaderRenderer());
		m_ChunkRenderers.put("section-footer", new SectionFooterRenderer());
		m_ChunkRenderers.put("group-header", new GroupHeaderRenderer());
		m_ChunkRenderers.put("group-footer", new GroupFooterRenderer());
	}

	/////////////////////////////////////////////////////////////////////
	//	Constants.

	static final boolean PRE_TEST_FIXED_SIZE = System.getProperty("elx.report.pretest-fixed-size") != null;

}
