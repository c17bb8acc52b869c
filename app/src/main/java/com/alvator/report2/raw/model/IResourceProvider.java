/*
 * Extends IRelativeResolver with name-based lookups for data sources, styles, page setups, files
 * and sections, plus a string property by key.
 */
package com.alvator.report2.raw.model;

import com.alvator.repository.IRelativeResolver;
import com.alvator.repository.RMLFileObject;

public interface IResourceProvider extends IRelativeResolver {
	public DataSource getDataSource(String ds_name);
	public Style getStyle(String st_name);
	public PageSetup getPageSetup(String psu_name);
	public RMLFileObject getFile(String fr_name);
	public Section getSection(String reportUuid);
	public String getProperty(String key);	
}
