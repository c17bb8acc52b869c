/*
 * Base for cell fills; each subclass builds its own fill element.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;

abstract public class Fill
{
    abstract public Element getElement();
}
