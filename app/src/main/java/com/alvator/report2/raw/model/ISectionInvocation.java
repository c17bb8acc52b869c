/*
 * Names a report, section and data source and holds an ordered parameter list. To replace the
 * parameters, call removeAllParameters and then addParameter for each one.
 */
package com.alvator.report2.raw.model;

public interface ISectionInvocation {
	public String getReportName();
	public String getSectionName();
	public String getDataSourceName();
	public int getParameterCount();
	public Parameter getParameter(int index);
	
	public void setReportName(String name);
	public void setSectionName(String name);
	public void setDataSourceName(String name);
	public void removeAllParameters();
	public void addParameter(Parameter p);
}
