/*
 * Pairs a file object with the last-modified value it had when stored, so isUpToDate can later
 * tell whether the file has changed since.
 */
package com.alvator.arch;

import com.alvator.repository.RMLFileObject;

public class CachedFile implements ICachedFile
{
    private RMLFileObject m_FileObject;
    /**
     * Snapshot taken in setFileObject; set to 0 when no file is held.
     */
    private long m_LastModified;

    public CachedFile()
    {

    }

    public boolean isUpToDate()
    {
        // With no file stored, it reports not up to date, never true.
        if (m_FileObject == null) return false;
        return m_LastModified == m_FileObject.lastModified();
    }

    public RMLFileObject getFileObject()
    {
        return m_FileObject;
    }

    public void setFileObject(RMLFileObject file_object)
    {
        m_FileObject = file_object;
        if (m_FileObject == null)
        {
            m_LastModified = 0;
        } else
        {
            m_LastModified = m_FileObject.lastModified();
        }
    }
}
