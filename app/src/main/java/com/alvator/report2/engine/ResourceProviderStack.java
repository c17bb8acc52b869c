package com.alvator.report2.engine;

import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.Style;
import com.alvator.repository.RMLFileObject;

/**
 * A ResourceProviderStack describes a stack of two resource providers which
 * will be used to search a resource. A ResourceProviderStack serves as a proxy
 * for both providers and looks for the resource in the first provider before
 * falling back to the second.
 */
public class ResourceProviderStack implements IResourceProvider {
	// Build a ResourceProviderStack
	public ResourceProviderStack(IResourceProvider resourceProvider1, IResourceProvider resourceProvider2) {
		// These checks run only when assertions are enabled.
		assert resourceProvider1 != resourceProvider2;
		assert resourceProvider1 != null;
		assert resourceProvider2 != null;
		m_ResourceProvider1 = resourceProvider1;
		m_ResourceProvider2 = resourceProvider2;
	}
	// Retrieve the specified DataSource.
	@Override
	public DataSource getDataSource(String dataSourceName) {
		// A null from the first provider means not found; the second is asked only then.
		DataSource dataSource = m_ResourceProvider1.getDataSource(dataSourceName);
		if (dataSource == null) {
			dataSource = m_ResourceProvider2.getDataSource(dataSourceName);
		}
		return dataSource;
	}
	// Retrieve the specified RMLFileObject.
	@Override
	public RMLFileObject getFile(String fileName) {
		RMLFileObject fileObject = m_ResourceProvider1.getFile(fileName);
		if (fileObject == null) {
			fileObject = m_ResourceProvider2.getFile(fileName);
		}
		return fileObject;
	}
	// Retrieve the specified pagesetup
	@Override
	public PageSetup getPageSetup(String pageSetupSet) {
		PageSetup pageSetup = m_ResourceProvider1.getPageSetup(pageSetupSet);
		if (pageSetup == null) {
			pageSetup = m_ResourceProvider2.getPageSetup(pageSetupSet);
		}
		return pageSetup;
	}
	// Get the specified property.
	@Override
	public String getProperty(String key) {
		String value = m_ResourceProvider1.getProperty(key);
		if (value == null) {
			value = m_ResourceProvider2.getProperty(key);
		}
		return value;
	}
	/**
	 * Computes an absolute RML URL from a relative RML URL. The URL resolved
	 * by the first provider is used if that provider has a file for it,
	 * otherwise the second provider resolves it.
	 * 
	 * @param urlString The relative/absolute RML URL
	 * @return The absolute RML URL
	 */
	@Override
	public String resolveRepositoryURL(String urlString) {
		String url = m_ResourceProvider1.resolveRepositoryURL(urlString);
		// The resolved URL is kept only if the first provider can actually load the file.
		if (m_ResourceProvider1.getFile(url) != null) {
			return url;
		} 
		return m_ResourceProvider2.resolveRepositoryURL(urlString);
	}
	/**
	 * Computes a relative RML URL from an absolute RML URL, using the
	 * first provider only.
	 * 
	 * @param urlString The absolute RML URL
	 * @return The relative RML URL
	 */
	@Override
	public String getRelativeRepositoryURL(String urlString) {
		// The second provider is never consulted here.
		return m_ResourceProvider1.getRelativeRepositoryURL(urlString);
	}
	/**
	 * Return an instance of the specified section.
	 * 
	 * @param sectionName The section name
	 * @return The section instance
	 */
	@Override
	public Section getSection(String sectionName) {
		Section section = m_ResourceProvider1.getSection(sectionName);
		if (section == null) {
			section = m_ResourceProvider2.getSection(sectionName);
		}
		return section;
	}
	// Get the specified style
	@Override
	public Style getStyle(String styleName) {
		Style style = m_ResourceProvider1.getStyle(styleName);
		if (style == null) {
			style = m_ResourceProvider2.getStyle(styleName);
		}
		return style;
	}
	// The stacked resource providers
	private IResourceProvider m_ResourceProvider1;
	private IResourceProvider m_ResourceProvider2;
}
