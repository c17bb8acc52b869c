/*
 * Reads and writes the XML form of a discard data source: a ds:datasource element whose discard
 * child holds the parent's name and one item child per discarded column name. Loading resolves the
 * parent through the manager and fills only the discard set. Saving starts from defineDataSource's
 * root and appends the discard element built from the source.
 */
package com.alvator.data2.datasource.discard;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * DiscardDefinition.
 */
public class DiscardDefinition extends DataSourceDefinition {
  @Override public IDataSource getDataSource(DataSourceManager manager, Element root)
    throws DataException {
    // The namespace is compared by reference, so it must be the NS_DATASOURCE instance itself.
    if (!"datasource".equals(root.getName()) || root.getNamespace() != NS_DATASOURCE) {
      throw new IllegalArgumentException("Element " + root.getName() + " is not a ds:datasource");
    }

    String name = root.getAttributeValue("name");

    Element discard = root.getChild("discard", NS_DATASOURCE);
    if (discard == null) {
      throw new DataException("Can't load discard element");
    }

    // The parent is looked up by name at load time, so it has to be resolvable through the manager
    // then.
    IDataSource parent = manager.getDataSource(manager, discard.getAttributeValue("parent"));

    DiscardDataSource dataSource = new DiscardDataSource(name, parent);

    // A HashSet collapses duplicate item names and does not keep their order.
    Set<String> discardSet = new HashSet<String>();

    for (Element item : (List<Element>) discard.getChildren("item", NS_DATASOURCE)) {
      discardSet.add(item.getAttributeValue("name"));
    }

    dataSource.setDiscardSet(discardSet);

    return dataSource;
  }

  @Override public Element setDataSource(IDataSource dataSource) throws DataException {
    if (!(dataSource instanceof DiscardDataSource)) {
      throw new IllegalArgumentException("Not a DiscardDataSource");
    }

    DiscardDataSource d = (DiscardDataSource)dataSource;

    Element root = defineDataSource(d);

    Element discard = new Element("discard", NS_DATASOURCE);
    // Needs a non-null parent; its name is the value getDataSource later looks up.
    discard.setAttribute("parent", d.getParent().getName());

    // Items are written in the set's iteration order.
    Iterator itor = d.getDiscardSet().iterator();
    while (itor.hasNext()) {
      Element item = new Element("item", NS_DATASOURCE);
      item.setAttribute("name", (String)itor.next());
      discard.addContent(item);
    }

    root.addContent(discard);

    return root;
  }
}
