package com.alvator.report2.logical;

import com.alvator.arch.MimeType;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawReport;

/**
 * Interface that should be implemented by any class that wishes to render a LogicalReport<br/>
 * The Renderer provides the needed interface to render the Report and to evaluate expressions that might reference
 * the rendering process<br/>
 */
public interface IRenderer
{
	/**
	 * Add a page break
	 *
	 * @throws RenderException if a fatal error occurs
	 */
	public void pageBreak() throws RenderException;

	/**
	 * Add a page break
	 *
	 * @param force true to force a pagebreak
	 * @throws RenderException if a fatal error occurs
	 */
	public void pageBreak(boolean force) throws RenderException;

	/**
	 * Get the raw report model from the repository
	 *
	 * @return the repository model
	 */
	public RawReport getRawReport();

	/**
	 * Get the logical report model from the repository
	 *
	 * @return the repository model
	 */
	public LogicalReport getLogicalReport();

	/**
	 * Get a RawElement from the report by name
	 *
	 * @param id element name to retrieve
	 * @return the Raw Element  (or null if not found)
	 */
	public RawElement getRawElementByName(String id);

	/**
	 * Get a LogicalElement from the report by name
	 *
	 * @param id element name to retrieve
	 * @return the Logical Element (or null if not found)
	 */
	public LogicalElement getLogicalElementByName(String id);

	/**
	 * Execute java code with this renderer instance in the context
	 * of the specified logical element.<br/>
	 * Use with caution!!<br/>
	 *
	 * @param code    Java code to execute
	 * @param element Context Element to execute this code against
	 * @param imports import statements to prefix this codr with
	 */
	public void exec(String code, String element, String imports);

	/**
	 * Eval java code with this renderer instance in the context
	 * of the specified logical element.<br/>
	 *
	 * @param expressionText Java expression to execute
	 * @param element        Context Element to execute this code against
	 * @param imports        import statements to prefix this expression with
	 * @return result of evlauation
	 */
	public Object eval(String expressionText, String element, String imports);


	/**
	 * Get the correct mime type from the renderer.
	 *
	 * @return name MimeType
	 */
	public MimeType getMimeType();
	
}
