/*
 * A pluggable processing step that is itself a data source: it is wired to an owner and a parent,
 * linked to a graph node, and persisted through a processor element.
 */
package com.alvator.data2.datasource.processor;

import com.alvator.data2.IDataSource;
import com.alvator.jdom.Element;

import java.io.IOException;

public interface IProcessor extends IDataSource {
    
    void setOwner(ProcessorDataSource owner);

    void setParent(IDataSource parent);
    void setProcessorNode(ProcessorNode node);
    ProcessorNode getProcessorNode();
    
    IDataSource getParent();
    
    void loadFrom(Element processor) throws IOException;
    void saveTo(Element processor);
}
