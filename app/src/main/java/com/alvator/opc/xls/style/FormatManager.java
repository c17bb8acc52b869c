/*
 * Resolves number formats to ids by checking the formats already registered, then the built-in
 * table in FixedFormats, and only then creating a numFmt entry with a new id. Custom entries are
 * appended to the numFmts element with its count attribute kept in step, and their ids come from a
 * counter held by this instance.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public class FormatManager
{
    public FormatManager(Element numFmts)
    {
        m_NumFmts = numFmts;
    }

    public int getFormatIndex(Format format)
    {
        // A null format maps to id 0.
        if (format == null)
            return 0;
        for (FormatWrapper wrapper : m_FormatList) {
            if (wrapper.format.equals(format))
                return wrapper.id;
        }
        // built-in formats are referenced by id and need no numFmt entry
        int id = FixedFormats.getId(format.code);
        if (id >= 0)
            return id;
        return addFormat(format);
    }

    private int addFormat(Format format)
    {
        // Pre-increment means the first custom format gets 171 and the next 172; ids are never
        // reused within one manager.
        int id = ++m_FreeId;
        addFormat(new FormatWrapper(format, id));
        return id;
    }

    private void addFormat(FormatWrapper wrapper)
    {
        m_FormatList.add(wrapper);
        m_NumFmts.addContent(wrapper.format.getElement(wrapper.id));
        m_NumFmts.setAttribute("count", String.valueOf(m_FormatList.size()));
    }

    private final Element m_NumFmts;
    private final List<FormatWrapper> m_FormatList = new ArrayList<FormatWrapper>();

    /**
     * Last id handed out; custom ids start just above it.
     */
    private int m_FreeId = 170;

    /**
     * Pairs a format with its assigned id; equality and hashing ignore the id.
     */
    private static class FormatWrapper
    {
        public FormatWrapper(Format format, int id)
        {
            this.format = format;
            this.id = id;
        }

        @Override
        public boolean equals(Object object)
        {
            if (object instanceof FormatWrapper) {
                FormatWrapper wrapper = (FormatWrapper)object;
                return format.equals(wrapper.format);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return format.hashCode();
        }

        public final Format format;
        public final int id;
    }
}
