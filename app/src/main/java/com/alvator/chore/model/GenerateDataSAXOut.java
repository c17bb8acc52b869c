/*
 * Writes a GenerateData as an element that GenerateDataSAX can read back. Each output overload
 * collects the attributes and opens the element under either the bean's tag or a supplied one. It
 * then writes the task's own single children, followed by the data source as a datasource child,
 * then the task's repeated children, and closes the element.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GenerateDataSAXOut extends TaskSAXOut {

    public GenerateDataSAXOut() {
    }

    @Override
    public String getTagName() {
        return "generate-data";
    }

    @Override
    public void output(ISAXOut out, IBean bean) {
        GenerateData generateData = (GenerateData)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(generateData,attrs);

        out.startElement(bean.getTagName(),attrs);
        outputChild(out,generateData);
        outputChildren(out,generateData);
        out.endElement(bean.getTagName());
    }
    
    @Override
    public void output(ISAXOut out, IBean bean, String tagName) {
        GenerateData generateData = (GenerateData)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(generateData,attrs);

        out.startElement(tagName,attrs);
        outputChild(out,generateData);
        outputChildren(out,generateData);
        out.endElement(tagName);
    }
    
    
    public void buildAttributes(GenerateData generateData, AttributesImpl attrs) {
        
        String dataStore = generateData.getDataStore();
        // Skipped when null, so the attribute appears only if a datastore was set.
        if( dataStore != null ) {
            String attr = "datastore";
            attrs.addAttribute("",attr,attr,"CDATA",dataStore);
        }
        
        // The task's attributes follow the datastore attribute.
        super.buildAttributes(generateData, attrs);
    }
    
    public void outputChild(ISAXOut out, GenerateData generateData) {
        super.outputChild(out, generateData);
        
        // The datasource tag written here is the one GenerateDataSAX routes to DataSourceSAX.
        out.output(generateData.getDataSource(), "datasource");
    }
    
    public void outputChildren(ISAXOut out, GenerateData generateData) {
        super.outputChildren(out, generateData);
    }
    
}
