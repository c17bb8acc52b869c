/*
 * Holds a path string with enabled and editable flags, and exposes the path and the enabled flag
 * as columns 0 and 1 of a table row. The no-argument constructor gives an empty path that is
 * enabled and editable.
 */
package com.alvator.data2.datasource.object;

public class PathElement {
    public PathElement() {
        this("", true);
    }

    public PathElement(String path, boolean enabled) {
        this(path, enabled, true);
    }

    public PathElement(String path, boolean enabled, boolean isEditable) {
        m_Path = path;
        m_Enabled = enabled;
        m_IsEditable = isEditable;
    }

    public boolean isEnabled() {
        return m_Enabled;
    }

    public String getPath() {
        return m_Path;
    }

    public void setEnabled(boolean enabled) {
        m_Enabled = enabled;
    }

    public void setPath(String path) {
        m_Path = path;
    }

    /**
     * Column 0 is the path and column 1 is the boxed enabled flag; any other index gives null.
     */
    public Object getData(int column) {
        switch (column) {
            case 0:
                return m_Path;
            case 1:
                return m_Enabled;
            default:
                return null;
        }
    }

    /**
     * Column 0 stores val's toString and column 1 casts val to Boolean, so val must be non-null
     * for both. Other indexes are ignored.
     */
    public void setData(Object val, int column) {
        switch (column) {
            case 0:
                m_Path = val.toString();
                break;
            case 1:
                m_Enabled = (Boolean) val;
                break;
            default:
                break;
        }
    }

    /**
     * The column argument is ignored, so one flag covers every column.
     */
    public boolean isEditable(int column) {
        return m_IsEditable;
    }

    public void setEditable(boolean bIsEditable) {
        m_IsEditable = bIsEditable;
    }

    ///// Private data

    private String m_Path;
    private boolean m_Enabled;
    private boolean m_IsEditable = true;
}
