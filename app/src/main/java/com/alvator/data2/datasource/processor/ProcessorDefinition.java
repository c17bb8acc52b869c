/*
 * Reads and writes a ds:datasource element with a ds:processor child as a ProcessorDataSource. On
 * reading, the type attribute is looked up in ProcessorRegistry, and the new processor loads its
 * own settings from the same element. Only after that is the parent attached. An empty or
 * unregistered type leaves the source without a processor, so the parent is dropped too. On
 * writing, the parent name, the type and the processor's own saveTo output all go into that one
 * element.
 */
package com.alvator.data2.datasource.processor;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.io.IOException;

public class ProcessorDefinition extends DataSourceDefinition {

    public IDataSource getDataSource(DataSourceManager manager, Element datasource) throws DataException {
        if (!"datasource".equals(datasource.getName()) || (datasource.getNamespace() != NS_DATASOURCE)) {
            throw new IllegalArgumentException("Element " + datasource.getName() + " is not a ds:datasource");
        }
        String name = datasource.getAttributeValue("name");
        Element el = datasource.getChild("processor", NS_DATASOURCE);
        if (el == null) {
            throw new DataException("Can't load processor element");
        }
        ProcessorDataSource pds = new ProcessorDataSource(name);
        try {
            IProcessor processor = getProcessor(el);
            if (processor != null) {
                pds.setProcessor(processor);
            }
        } catch (IOException ioe) {
            // A failure inside a processor's loadFrom is rethrown as DataException, keeping the
            // IOException as its cause.
            throw new DataException("Error loading processor: "+ioe, ioe);
        }
        // This must come after setProcessor, since the data source stores its parent on the
        // processor.
        pds.setParent(getParent(manager, el));
        return pds;
    }

    public Element setDataSource(IDataSource ds) throws DataException {
        if (!(ds instanceof ProcessorDataSource)) {
            throw new IllegalArgumentException("Not a ProcessorDataSource");
        }
        ProcessorDataSource fds = (ProcessorDataSource)ds;
        Element datasource = defineDataSource(fds);
        Element processor = new Element("processor", NS_DATASOURCE);
        // The parent must be set, because its name is read here without a null check.
        processor.setAttribute("parent", fds.getParent().getName());
        IProcessor iproc = fds.getProcessor();
        if (iproc != null) {
            // The type written must be a key registered in ProcessorRegistry, or getProcessor
            // cannot rebuild the processor on load.
            processor.setAttribute("type",iproc.getType());
            iproc.saveTo(processor);
        }
        datasource.addContent(processor);
        return datasource;
    }

    private IProcessor getProcessor(Element processor) throws IOException {
        IProcessor ip = null;
        String type = processor.getAttributeValue("type");
        if (StringUtil.notEmpty(type)) {
            ip = ProcessorRegistry.newProcessor(type);
            if (ip != null) {
                ip.loadFrom(processor);
            }
        }
        return ip;
    }
}
