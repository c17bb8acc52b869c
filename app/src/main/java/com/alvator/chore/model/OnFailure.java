/*
 * Adds a retry count, default 0, to CompositeTask for an "on-failure" element. copyAttrs,
 * shallowCopy and copyInto each handle retry alongside the fields that CompositeTask copies.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class OnFailure extends CompositeTask implements IBean {

    public static boolean isHidden(String name) { return false; }

    public java.lang.String getTagName() {
        return "on-failure";
    }

    public void loaded() {
        super.loaded();
    }

    public void dispose() {
    }

    public void copyAttrs(Element element) {

        // Retry is always written, even when it is 0.
        element.setAttribute("retry", Integer.toString(m_Retry));

        super.copyAttrs(element);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException  {
        // The superclass creates the clone, so retry has to be set on it afterward.
        OnFailure clone = (OnFailure)super.shallowCopy();

        clone.m_Retry = m_Retry;

        return clone;
    }

    protected int m_Retry = 0;

    public String getTypeName() {
        return "OnFailure";
    }

    public int getRetry() {
        return m_Retry;
    }

    public void setRetry(int retry) {
        m_Retry = retry;
    }

    public OnFailure deepCopy() {
        OnFailure clone = new OnFailure();
        copyInto(clone);
        return clone;
    }

    protected void copyInto(OnFailure clone) {
        super.copyInto(clone);

        clone.m_Retry = m_Retry;

    }

}
