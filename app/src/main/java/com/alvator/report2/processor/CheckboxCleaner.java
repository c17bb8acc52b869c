/*
 * Converts a model element in the NS_RML namespace whose class-name is the checkbox plugin into a
 * checkbox element. After dropping the plugin's model attributes, it parses the comma-separated
 * property pairs to add on-image and off-image children. If a control-source attribute is present,
 * it then appends a control-source child that describes it.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

import java.util.HashMap;
import java.util.Map;

public class CheckboxCleaner extends DocumentProcessor
                             implements RenderConstants
{
    private static final String CHECKBOX = "com.alvator.report.customplugin.checkbox.CheckBoxPluginComponent";

    public static final String TYPE_CHECKBOX = "CB";
    public static final String COLOR = "CL";
    public static final String TICK = "TL";
    public static final String CROSS = "CL";

    @Override
    public void processElement(Element element)
    {
        if (element.getName().equals("model")
        &&  element.getNamespace() == NS_RML
        &&  CHECKBOX.equals(element.getAttributeValue("class-name")))
        {
            // Read before the removals below, and must be non-null because addParametersFromModel
            // splits it.
            String property = element.getAttributeValue("property");
            element.setName("checkbox");
            element.removeAttribute("model-name");
            element.removeAttribute("class-name");
            element.removeAttribute("version");
            element.removeAttribute("property");
            element.removeAttribute("embedded-storage");
            addParametersFromModel(element, property);
            // control-source is not among the removed attributes, so it stays on the element as
            // well as appearing in the new child.
            String source = element.getAttributeValue("control-source");
            if (source != null)
            {
                Element elementCS = new Element("control-source", NS_RML);
                // A leading "=" marks a script: "=a+b" gives type Script, while "Amount" gives
                // type Field with field "Amount"; in both cases the text is the full source.
                if (source.startsWith("="))
                    elementCS.setAttribute("type", "Script");
                else
                {
                    elementCS.setAttribute("type", "Field");
                    elementCS.setAttribute("field", source);
                }
                elementCS.setText(source);
                element.addContent(elementCS);
            }
        }
    }


    protected void addParametersFromModel(Element element, String property)
    {
        Map<String, String> map = new HashMap<String, String>();
        String[] parts = property.split(",");
        // key/value pairs; a trailing key without a value is ignored
        for (int ii = 0; ii < parts.length - 1; ii += 2)
            map.put(parts[ii], parts[ii + 1]);

        Element onImage = new Element("on-image", NS_RML);
        onImage.setAttribute("type", "URL");
        Element offImage = new Element("off-image", NS_RML);
        offImage.setAttribute("type", "URL");
        // Only a CB value of "TL" chooses the tick image; any other value, or no CB entry, chooses
        // the cross. The off image is the box in both cases.
        if (TICK.equals(map.get(TYPE_CHECKBOX)))
        {
            onImage.setAttribute("url", "resource:images/tick.gif");
            offImage.setAttribute("url", "resource:images/box.gif");
        }
        else
        {
            onImage.setAttribute("url", "resource:images/cross.gif");
            offImage.setAttribute("url", "resource:images/box.gif");
        }
        element.addContent(onImage);
        element.addContent(offImage);
    }
}
