package com.alvator.report2.logical;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IDisposable;
import com.alvator.arch.StringUtil;
import com.alvator.arch.TerminateException;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.RenderException;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.js.Format;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.raw.RMLUtil;
import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.ISequenceStep;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.SectionInvocation;
import com.alvator.report2.util.ParameterManager;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
  LogicalRenderer.java: turns a raw report into a logical report.
  */
public class LogicalRenderer implements IDisposable
{
	/*========================================================================
	 *
	 * Key data members
	 *
	 *======================================================================*/
		// The raw RML report model being rendered
	protected RawReport               m_RawReport;
	protected DataSourceManager       m_DataSourceManager;
	protected IDataCacheManager       m_DataCacheManager;
	protected PageSetup               m_PageSetup;
	/**
	 * The engine comes from JavaScriptEngine.getInstance(), so declared beans and pushed scopes
	 * act on the engine that getInstance() returns, not on one owned by this renderer.
	 */
	protected JavaScriptEngine        m_JSEngine        = JavaScriptEngine.getInstance();
	protected ParameterManager        m_ParameterManager;
		// This is our output
	protected LogicalReport           m_LogicalReport;
	protected LogicalRenderContext    m_Context;
	protected boolean                 m_PrintIfNoDetails;

	/*************************************************************************
	 *
	 * LogicalRenderer methods
	 *
	 *************************************************************************/
	/**
	  * LogicalRenderer() Construct a LogicalRenderer, taking its managers
	  * and context from the RenderContainer. <p>
	  */
	public LogicalRenderer()
	{
		// The managers and context come from the RenderContainer, so this constructor must run
		// while that container is set up for the current render.
		m_DataSourceManager = RenderContainer.get(DataSourceManager.class);
		m_DataCacheManager  = RenderContainer.get(IDataCacheManager.class);
		m_Context           = RenderContainer.get(LogicalRenderContext.class);

		// Runs after m_Context is set, because initJavaScript reads the context's properties.
		initJavaScript();
	}

	protected void initJavaScript()
	{
		m_JSEngine.declareBean("Format",            new Format());
		m_JSEngine.declareBean("Properties",        m_Context.getProperties());
		// "Properties" and "Parameters" are bound to the same object, so scripts that use either
		// name read and write the same values.
		m_JSEngine.declareBean("Parameters",        m_Context.getProperties());
		m_JSEngine.declareBean("DataSourceManager", m_DataSourceManager, DataSourceManager.class);
		m_JSEngine.declareBean("DataCacheManager",  m_DataCacheManager,  IDataCacheManager.class);
	}

	/*========================================================================
	 *
	 * isRenderAnnotations() check for render.annotations parameter
	 *
	 *======================================================================*/
	protected boolean isRenderAnnotations()
	{
		// Only the exact string "Yes" turns annotations on; a missing parameter, "yes" or "true"
		// leave them off.
		Parameter parameter = m_RawReport.getParameter("render.annotations");
		boolean   result    = (parameter != null && "Yes".equals(parameter.getValue()));

		m_Log.debug("isRenderAnnotations: " + result);

		return result;
	}

	/**
	  * process()
	  *
	  * Transform a RAW report definition into a LOGICAL model. <p>
	  *
	  * @param report the raw report instance, i.e., raw report data model
	  * @exception RenderException if rendering fails
	  * @return the logical report instance
	  */
	@SuppressWarnings("unchecked")
	public LogicalReport process(RawReport report) throws RenderException
	{
		// Adds up the record counts returned by every section renderer, including sections loaded
		// from external reports.
		int recordCount = 0;

		m_RawReport = report;
		// Must run before startReport so that the context already holds the new logical report.
		initResult();
		
		m_Context.startReport();
		
		Script script = m_RawReport.getFunctionDefinitions();

		// Function definitions run before the report scope is pushed, so the functions they define
		// are not bound to the report scope.
		if (Script.notEmpty(script))
			exec(script);

				// Establish scope for expressions
		m_JSEngine.pushScope(m_JSEngine.toScriptable(m_RawReport));

		try
		{
			script = m_RawReport.getOnRenderBegin();

			if (Script.notEmpty(script))
				exec(script);

			// Steps that are not section invocations, or that are disabled, are skipped without
			// any message.
			for (Iterator<ISequenceStep> i = m_RawReport.getSequenceStepIterator();
				 i.hasNext();)
			{
				ISequenceStep step = i.next();

				if (step instanceof SectionInvocation inv &&
					inv.isEnabled())
				{
					Section              section  = getSection(inv);
					
					if (section != null)
					{
						// A fresh renderer is made for each invocation and disposed after use. If
						// process throws, dispose is not reached.
						StreamedSectionRenderer sr   = getSectionRenderer(section);
						String               dsName   = inv.getDataSourceName();

						// An unknown data source name gives a null here, and the holder gets that
						// null.
						DataHolder holder = new DataHolder(m_RawReport.getDataSource(dsName));

						recordCount += sr.process(m_RawReport, section, holder);

						sr.dispose();
					}
					else
					{
						m_Log.error("No section \"" + inv.getSectionName() + "\" found");
					}
				}
			}

			script = m_RawReport.getOnRenderEnd();

			if (Script.notEmpty(script))
			{
				// "result" is declared only when an end script exists; end scripts see the logical
				// report built so far under that name.
				m_JSEngine.declareBean("result", m_LogicalReport);
		
				exec(script);
			}
		}
		
		catch (RenderException rendEx)
		{
			// RenderException, TerminateException and runtime exceptions pass through unchanged;
			// only other checked throwables, such as IOException from getSection, are wrapped.
			throw rendEx;
		}
		catch (TerminateException termEx)
		{
			throw termEx;
		}
		catch (RuntimeException rtEx)
		{
			throw rtEx;
		}
		catch (Throwable e)
		{
			throw new RenderException("LogicalRenderer: " + e, e);
		}
		finally
		{
			// The scope is popped even on failure, so the engine's scope stack stays balanced.
			m_JSEngine.popScope();
		}

		// Reached only on success. When rendering fails, the record count, endReport and
		// RenderContainer.release are all skipped.
		m_LogicalReport.setRecordCount(recordCount);

		m_Context.endReport();

		RenderContainer.release();

		return m_LogicalReport;
	}
	
	public int getStatus()
	{
		return 0;
	}

	/*************************************************************************
	 *
	 * initResult() Initialize the logical report model.
	 *
	 * This method may be overridden or augmented by subclasses.
	 *
	 *************************************************************************/
	protected void initResult()
	{
		m_LogicalReport = new LogicalReport();
		
		m_LogicalReport.setPhase("Logical");
		m_LogicalReport.setCaption(m_RawReport.getName());		
		m_LogicalReport.setName(m_RawReport.getName());
		m_LogicalReport.setLocale(m_RawReport.getLocale());
	
		// The page setups are shared with the raw report rather than copied here.
		for (Iterator i = m_RawReport.getPageSetupIterator(); i.hasNext();)
			m_LogicalReport.addPageSetup((PageSetup) i.next());

		Map<String, Parameter> map = new HashMap<String, Parameter>();
		
		// If two parameters share a key, the later one replaces the earlier in the map.
		for (Parameter p : m_RawReport.getParameterList())
			map.put(p.getKey(), p);
			
		m_LogicalReport.setParameterMap(map);	
		
		Map renderDetailsMap = m_RawReport.getRenderDetailsMap();
		
		m_LogicalReport.setRenderDetailsMap(renderDetailsMap);	
			
			// Hand the new logical report to the context
		m_Context.setLogicalReport(m_LogicalReport);
	}

	/*************************************************************************
	 *
	 * getSectionRenderer() Factory method to obtain a SectionRenderer for a
	 * given section.
	 *
	 * An across-then-down renderer is used for multi-column page setups
	 * with that layout.
	 * @param section specifies the section to be rendered.
	 * @return the SectionRenderer for the given section.
	 *
	 *************************************************************************/
	public StreamedSectionRenderer getSectionRenderer(Section section)
	{
		// If no page setup matches the section's name, this is null and the plain renderer is
		// used.
		PageSetup pageSetup = section.getRawReport().getPageSetup(section.getPageSetup());
		StreamedSectionRenderer sr;
		
		// An across-then-down renderer needs both more than one column and exactly the "Across
		// Then Down" layout string; one column always gets the plain renderer.
		if (pageSetup != null && pageSetup.getColumnCount() > 1 && "Across Then Down".equals(pageSetup.getColumnLayout()))
			sr = new AcrossThenDownStreamedSectionRenderer(m_LogicalReport);
		else
			sr = new StreamedSectionRenderer(m_LogicalReport);
		
		return sr;
	}

	/*************************************************************************
	 *
	 * Data Source Helpers
	 *
	 * Raw report data sources have a named reference to an actual data
	 * source, which is obtained from the data source manager.
	 *
	 *************************************************************************/
	protected IDataSource getDataSource(String rawDsName, Properties context)
							throws DataException
	{
		DataSource rawDs = m_RawReport.getDataSource(rawDsName);

		if (rawDs != null)
			return m_DataSourceManager.getDataSource(m_DataSourceManager, rawDs.getDataSourceName());

		return null;
	}

	/*************************************************************************
	 *
	 * getSection() Return a section instance.
	 * If the invocation names a report, the section is loaded from that
	 * external RML report. <p>
	 *
	 *************************************************************************/
	protected Section getSection(SectionInvocation si)
						throws IOException
	{
		RawReport result = m_RawReport;
		String    rptName  = si.getReportName();

		// With no report name, the section comes from the report being rendered; otherwise the
		// named RML is read again on every call.
		if (StringUtil.notEmpty(rptName))
		{
			RMLRepository repository = Elixir.get(RMLRepository.class);
			RMLFileObject fileObject = repository.getFileJ(rptName);

			if (fileObject == null)
			{
				// A missing external report is logged and gives null, which process then reports
				// as a missing section.
				m_Log.error("Can't load report " + rptName);

				return null;
			}

			result = RMLUtil.readRML(fileObject);
		}
		
		return result.getSection(si.getSectionName());
	}

	public RawReport getRawReport()
	{
		return m_RawReport;
	}

	/*************************************************************************
	 *
	 * getLogicalReport() Return the logical report. <p>
	 *
	 *************************************************************************/
	public LogicalReport getLogicalReport()
	{
		return m_LogicalReport;
	}


	public ParameterManager getParameterManager() 
	{
		return m_ParameterManager;
	}

	/*************************************************************************
	 *
	 * IDisposable implementation.
	 *
	 *************************************************************************/
	@Override
	public void dispose()
	{
		// m_DataSourceManager and m_DataCacheManager are not cleared here.
		m_RawReport        = null;		
		m_PageSetup        = null;
		m_JSEngine         = null;
		m_ParameterManager = null;
		
		m_LogicalReport    = null;
		m_Context          = null;
	}

	/**
	  * getDataTable() Build a data table from the named data source, taking
	  * parameter values from the given properties.
	  */
	public DataTable getDataTable(String name, Properties context)
	{
		try
		{
			DefaultPushContext pushContext = new DefaultPushContext();
			// name is passed to the data source manager directly, not looked up through the raw
			// report as getDataSource does.
			IDataSource        source      = m_DataSourceManager.getDataSource(m_DataSourceManager, name);

			for (com.alvator.data2.Parameter param : source.getParameters())
			{
				String paramName = param.getName();

				// A bare parameter name wins over the source-qualified one; for example, for
				// source "orders" and parameter "id", key "id" is used before "orders.id".
				if (context.containsKey(paramName))
					pushContext.setParameter(paramName, context.getProperty(paramName));
				else if (context.containsKey(name + "." + paramName))
					pushContext.setParameter(paramName, context.getProperty(name + "." + paramName));
			}

			return DataTable.build(pushContext, source);
		}

		catch (Exception e)
		{
			// Any failure, including an unknown source, is logged and returns null instead of
			// throwing.
			m_Log.error("getDataTable(" + name + ") : " + e);

			return null;
		}
	}

	public DataSourceManager getDataSourceManager()
	{
		return m_DataSourceManager;
	}

	public IDataCacheManager getDataCacheManager()
	{
		return m_DataCacheManager;
	}

	
	/*************************************************************************
	 *
	 * getLocale() Returns the locale assigned for this report.
	 * <p>
	 *************************************************************************/
	public Locale getLocale()
	{
		return m_RawReport.getLocale();
	}


	protected ElxLoggerJ getLog()
	{
		return m_Log;
	}

	/*************************************************************************
	 *
	 * readParameters() Load all report parameters.
	 *
	 * This code is separated into its own method to make it easy for
	 * subclasses to override it.
	 *
	 *************************************************************************/
	protected void readParameters()
	{
		// The parameter manager is created here only; getParameterManager returns null until this
		// runs.
		m_ParameterManager = new ParameterManager();
		m_ParameterManager.addParameters(m_RawReport.getParameterIterator());
	}

		/*================================================================
		 *
		 * JavaScript support methods
		 *
		 *===============================================================*/
	protected void exec(Script script)
	{
		eval("report script", script.getLanguage(), script.getText());
	}

	/**
	  * Evaluate a script. Only JavaScript is supported; script errors
	  * and unsupported languages are logged and yield null.
	  */
	public Object eval(String named, String lang, String text)
	{
		// The match is case-sensitive, so "JavaScript" counts as unsupported and returns null.
		if ("javascript".equals(lang))
		{
			try
			{
				return m_JSEngine.evaluate(named, text);
			}

			catch (ScriptException e)
			{
				m_JSLog.error("JavaScript eval: " + e);

				return null;
			}
		}

		m_Log.warn("eval() Unsupported language: " + lang + " (src=" + named + ")");

		return null;
	}

	/**
	 * Not final, because PagedLogicalRenderer replaces it. The logger is static, so that
	 * replacement changes it for every instance.
	 */
	protected static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LogicalRenderer.class);
		// Logger for language-generated errors
	private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");

}
