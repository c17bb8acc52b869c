/*
 * Converts between a graph Node, its XML Element form and a DataStore.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.canvas.graph.Node;
import com.alvator.jdom.Element;

public interface DataStoreCodec
{
	public Element buildElement(Node node);
	
	public DataStore buildDataStore(Element element);
}
