/*
 * Converts between a ds:datasource XML element that holds a ds:group child and a GroupDataSource2.
 * Reading takes the optional extract attribute and turns each ds:item child into a
 * GroupDefinition, added in document order. Writing does the reverse and records the parent
 * source's name in a parent attribute on the group element.
 */
package com.alvator.data2.grouping;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.List;

public class GroupDSDefinition extends DataSourceDefinition {
	public static final String EXTRACT = "extract";

	@Override
	public IDataSource getDataSource(DataSourceManager manager, Element element)
	throws DataException
	{
		if (!"datasource".equals(element.getName()) || element.getNamespace() != NS_DATASOURCE) {
			throw new IllegalArgumentException("Element " + element.getName() + " is not a ds:datasource");
		}
		String name = element.getAttributeValue("name");
		Element grouper = element.getChild("group", NS_DATASOURCE);
		if (grouper == null) {
			throw new DataException("Can't load group element");
		}
		// The parent source is resolved from the group element, not from the outer datasource
		// element.
		IDataSource parent = getParent(manager, grouper);
		GroupDataSource2 dataSource = new GroupDataSource2(name, parent);
		dataSource.setExtract(grouper.getAttributeValue(EXTRACT));
		// Item order matters because GroupDataSource2 applies its definitions in the order they
		// are added. If group-on comes back null, the GroupDefinition constructor throws
		// IllegalArgumentException.
		for (Element item : (List<Element>) grouper.getChildren("item", NS_DATASOURCE)) {
			String itemName		     = item.getAttributeValue("name");
			String itemSort		     = item.getAttributeValue("sort");
			String itemGroupon	     = item.getAttributeValue("group-on");
			String itemGroupdata     = item.getAttributeValue("group-data");
			String itemDerivedfield  = item.getAttributeValue("derived-field");
			dataSource.group(new GroupDefinition(itemName, itemSort, itemGroupon, itemGroupdata, itemDerivedfield));
		}
		return dataSource;
	}

	@Override
	public Element setDataSource(IDataSource dataSource) throws DataException {
		if (!(dataSource instanceof GroupDataSource2)) {
			throw new IllegalArgumentException("Not a GroupDataSource2");
		}
		GroupDataSource2 dsgroup = (GroupDataSource2) dataSource;
		Element datasource = defineDataSource(dsgroup);
		Element groupElement = new Element("group", NS_DATASOURCE);
		groupElement.setAttribute("parent",dsgroup.getParent().getName());
		String extract = dsgroup.getExtract();
		// Extract is written only when it is set, so a source without one produces no extract
		// attribute.
		if (extract != null) {
			groupElement.setAttribute(EXTRACT, extract);
		}
		int count = dsgroup.getGroupCount();
		for (int i = 0; i < count; i++) {
			groupElement.addContent(getItem(dsgroup.getGroup(i)));
		}
		datasource.addContent(groupElement);
		return datasource;
	}

	/**
	 * Every item gets all five attributes, and attr writes null fields as empty strings.
	 */
	protected Element getItem(GroupDefinition group) {
		Element item = new Element("item", NS_DATASOURCE);
		item.setAttribute("name", attr(group.getName()));
		item.setAttribute("sort", attr(group.getSortOrder()));
		item.setAttribute("group-on", attr(group.getGroupOn()));
		item.setAttribute("group-data", attr(group.getGroupData()));
		item.setAttribute("derived-field", attr(group.getDerivedFieldName()));
		return item;
	}

	protected String attr(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}
}
