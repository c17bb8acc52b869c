package com.alvator.report2.engine;

import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.raw.model.RenderDetails;

/**
 * This interface is passed to the supply the details of the current report that is being rendered
 **/
public interface PageSource {

	/**
	 * Returns the logical report being rendered
	 **/
	public LogicalReport getLogicalReport();


	/**
	 * Returns the render details for the report being rendered
	 **/
	public RenderDetails getRenderDetails();


	/**
	 * Returns the result target for the render
	 **/
	public Result getResult();

}
