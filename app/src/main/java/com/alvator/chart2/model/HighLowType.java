/*
 * Holds the settings of a high-low chart: six ControlSource fields named for date, high, low,
 * open, close and volume, plus a HighLowUi. Every lifecycle method walks these seven fields in the
 * same order after delegating to ChartType. loaded passes the notice down to each present child,
 * dispose releases and clears them, and deepCopy gives the clone its own copies. A field that is
 * null is skipped in every walk, so any of them may be left unset.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class HighLowType extends ChartType implements IBean
{
    /**
     * Returns false for every name, so no property of this type is reported as hidden.
     */
    public static boolean isHidden(String name)
    {
        return false;
    }

    /**
     * The XML tag name for this class.
     */
    public String getTagName()
    {
        return "highlow";
    }

    /**
     * The base type is notified first, then each non-null child in field order; null children are
     * skipped rather than created.
     */
    public void loaded()
    {
        super.loaded();

        if (m_DateSource != null)
          m_DateSource.loaded();
        if (m_HighSource != null)
          m_HighSource.loaded();
        if (m_LowSource != null)
          m_LowSource.loaded();
        if (m_OpenSource != null)
          m_OpenSource.loaded();
        if (m_CloseSource != null)
          m_CloseSource.loaded();
        if (m_VolumeSource != null)
          m_VolumeSource.loaded();
        if (m_HighLowUi != null)
          m_HighLowUi.loaded();
    }

    /**
     * Each present child is disposed and the field set to null, so a second call finds every field
     * null and does nothing.
     */
    public void dispose()
    {
        if (m_DateSource != null)
        {
            if (m_DateSource != null)
            {
                m_DateSource.dispose();
            }
            m_DateSource = null;
        }
        if (m_HighSource != null)
        {
            if (m_HighSource != null)
            {
                m_HighSource.dispose();
            }
            m_HighSource = null;
        }
        if (m_LowSource != null)
        {
            if (m_LowSource != null)
            {
                m_LowSource.dispose();
            }
            m_LowSource = null;
        }
        if (m_OpenSource != null)
        {
            if (m_OpenSource != null)
            {
                m_OpenSource.dispose();
            }
            m_OpenSource = null;
        }
        if (m_CloseSource != null)
        {
            if (m_CloseSource != null)
            {
                m_CloseSource.dispose();
            }
            m_CloseSource = null;
        }
        if (m_VolumeSource != null)
        {
            if (m_VolumeSource != null)
            {
                m_VolumeSource.dispose();
            }
            m_VolumeSource = null;
        }
        if (m_HighLowUi != null)
        {
            if (m_HighLowUi != null)
            {
                m_HighLowUi.dispose();
            }
            m_HighLowUi = null;
        }
    }

    /**
     * Copy the attributes in the given JDOM element into this object. This method does not
     * nest, it just copies the attributes directly in this element, not the sub-elements.
     *
     * @param attrsSource DOM element containing the attributes
     */
    public void copyAttrs(Element attrsSource)
    {
        super.copyAttrs(attrsSource);
    }

    /**
     * Make a copy of the bean. Used internally. Don't call this method, use deepCopy instead.
     *
     * @see com.alvator.sax.IBean#shallowCopy
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        // Delegates to the base copy and only narrows the result to this type; the seven fields
        // get no separate handling here.
        return (HighLowType)super.shallowCopy();
    }

    public ControlSource getDateSource()
    {
        return m_DateSource;
    }

    public void setDateSource(ControlSource dateSource)
    {
        m_DateSource = dateSource;
    }

    public ControlSource getHighSource()
    {
        return m_HighSource;
    }

    public void setHighSource(ControlSource highSource)
    {
        m_HighSource = highSource;
    }

    public ControlSource getLowSource()
    {
        return m_LowSource;
    }

    public void setLowSource(ControlSource lowSource)
    {
        m_LowSource = lowSource;
    }

    public ControlSource getOpenSource()
    {
        return m_OpenSource;
    }

    public void setOpenSource(ControlSource openSource)
    {
        m_OpenSource = openSource;
    }

    public ControlSource getCloseSource()
    {
        return m_CloseSource;
    }

    public void setCloseSource(ControlSource closeSource)
    {
        m_CloseSource = closeSource;
    }

    public ControlSource getVolumeSource()
    {
        return m_VolumeSource;
    }

    public void setVolumeSource(ControlSource volumeSource)
    {
        m_VolumeSource = volumeSource;
    }

    public HighLowUi getHighLowUi()
    {
        return m_HighLowUi;
    }

    public void setHighLowUi(HighLowUi highLowUi)
    {
        m_HighLowUi = highLowUi;
    }

    /**
     * Builds a fresh instance and lets copyInto fill it, so inherited state and the fields below
     * are copied by the same chain.
     */
    public HighLowType deepCopy()
    {
        HighLowType clone = new HighLowType();

        copyInto(clone);

        return clone;
    }

    /**
     * Inherited state is copied first; each non-null child is then replaced by its own deepCopy,
     * so the clone shares none of them with this object, while null fields stay null in the clone.
     */
    protected void copyInto(HighLowType clone)
    {
        super.copyInto(clone);

        if (m_DateSource != null)
          clone.m_DateSource = m_DateSource.deepCopy();
        if (m_HighSource != null)
          clone.m_HighSource = m_HighSource.deepCopy();
        if (m_LowSource != null)
          clone.m_LowSource = m_LowSource.deepCopy();
        if (m_OpenSource != null)
          clone.m_OpenSource = m_OpenSource.deepCopy();
        if (m_CloseSource != null)
          clone.m_CloseSource = m_CloseSource.deepCopy();
        if (m_VolumeSource != null)
          clone.m_VolumeSource = m_VolumeSource.deepCopy();
        if (m_HighLowUi != null)
          clone.m_HighLowUi = m_HighLowUi.deepCopy();
    }

    /**
     * These seven fields are read and written through the plain accessors above and need not be
     * set together.
     */
    protected ControlSource m_DateSource;
    protected ControlSource m_HighSource;
    protected ControlSource m_LowSource;
    protected ControlSource m_OpenSource;
    protected ControlSource m_CloseSource;
    protected ControlSource m_VolumeSource;
    protected HighLowUi m_HighLowUi;
}
