/*
 * Contract for holding a file object and reporting whether it is still current.
 */
package com.alvator.arch;

import com.alvator.repository.RMLFileObject;

public interface ICachedFile
{
    public boolean isUpToDate();

    public RMLFileObject getFileObject();

    public void setFileObject(RMLFileObject file_object);

}
