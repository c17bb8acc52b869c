/*
 * Reads and writes the XML form of an InputDataSource. getDataSource expects a ds:datasource root
 * with a ds:input child. It resolves the parent from that child and adds one test per ds:test
 * child, taking the test's name from its attribute and its script from its text. setDataSource
 * does the reverse and writes the parent's name as the input element's parent attribute.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.data2.datasource.composite.InputDataSource.Test;
import com.alvator.jdom.Element;

import java.util.List;

public class InputDefinition extends DataSourceDefinition
{
	
    public InputDefinition()
    {
    }

    public IDataSource getDataSource(DataSourceManager dsm, Element root)
    throws DataException
    {
    	// Anything other than a ds:datasource element in NS_DATASOURCE is rejected with an
    	// IllegalArgumentException, whereas a missing input element gives a DataException.
    	if (!"datasource".equals(root.getName()) || root.getNamespace() != NS_DATASOURCE)
    	{
    		throw new IllegalArgumentException("Element "+root.getName()+" is not a ds:datasource");
    	}
    	String name = root.getAttributeValue("name");
    	Element choice_e = root.getChild("input", NS_DATASOURCE);
    	
    	if (choice_e == null)
    	{
    		throw new DataException("Can't load input element");
    	}
    	IDataSource parent = getParent(dsm, choice_e);
    	
    	InputDataSource ds = new InputDataSource(name, parent);
    	
    	// Document order becomes test order. Order matters because the first test that accepts a
    	// record receives it.
    	List<Element> tests_e = choice_e.getChildren("test", NS_DATASOURCE);
    	for (Element test_e : tests_e)
    	{
    		String test_name = test_e.getAttributeValue("name");
    		String test_txt = test_e.getText();
    		ds.addTest(test_name, test_txt);
    	}	
    	return ds;
    }

    public Element setDataSource(IDataSource ds_in) throws DataException
    {
    	if (!(ds_in instanceof InputDataSource))
    	{
    		throw new IllegalArgumentException("Not an InputDataSource");
    	}
    	InputDataSource ds = (InputDataSource)ds_in;
    	
        Element root = defineDataSource(ds);
        
        Element choice_e = new Element("input", NS_DATASOURCE);
        choice_e.setAttribute("parent", ds.getParent().getName());

        // Tests are written in list order, so reading the element back rebuilds the same order of
        // precedence.
        List<Test> tests = ds.getTests();
        
        for (Test test : tests)
        {
        	Element test_e = new Element("test", NS_DATASOURCE);
            test_e.setAttribute("name", test.name);
            test_e.addContent(test.test);
            
            choice_e.addContent(test_e);
        }
        root.addContent(choice_e);
        
        return root;
    }
}
