/*
 * Removes back-style and back-color from an element whose back-style is exactly "Transparent";
 * other elements are left as they are.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;

public class BackCleaner extends DocumentProcessor
{
    public void processElement(Element element)
    {
        fixTransparentBack(element);
    }

    private static void fixTransparentBack(Element element)
    {
        if ("Transparent".equals(element.getAttributeValue("back-style")))
        {
            element.removeAttribute("back-style");
            element.removeAttribute("back-color");
        }
    }
}
