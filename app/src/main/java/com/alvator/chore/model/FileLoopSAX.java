/*
 * Builds a FileLoop from SAX events. The first start tag that matches the configured tag supplies
 * the folder, recursive and parameter-name attributes. Each nested file-criteria element gets its
 * own FileCriteriaSAX delegate, and that delegate's result is added on the matching end tag. All
 * other elements fall through to the superclass's composite-task parsing, which fills the same
 * object.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class FileLoopSAX extends CompositeTaskSAX {

     protected FileLoop m_FileLoop;
     private String m_Tag;

    public FileLoopSAX() {
        this( "file-loop" );
    }
    
    public FileLoopSAX( String tag ) {
        this.m_Tag = tag;
        
        // Going through setFileLoop also makes the loop the superclass's composite task, so both
        // layers populate one object.
        setFileLoop( new FileLoop() );
    }
    
    public String getTag() {
        return m_Tag;
    }
    
    protected void setFileLoop(FileLoop fileLoop) {
        this.m_FileLoop = fileLoop;
        setCompositeTask(fileLoop);
    }
    
    @Override
    public Object getObject() {
        return m_FileLoop;
    }

    @Override
    protected void doStart(String name, Attributes attrs ) {
        if( ! m_AttributesInitialized && name.equals( m_Tag )) {
            initAttributes(attrs);
        }
        else if( name.equals( "file-criteria" )) {
            m_Delegate = new FileCriteriaSAX("file-criteria");
        }
        else {
            super.doStart(name,attrs);
        }
    }
    
    @Override
    protected void initAttributes( Attributes attrs ) {
        
        m_FileLoop.setFolder( attrs.getValue( "folder" ));
        String value = attrs.getValue( "recursive" );
        // Only the exact string "Yes" gives true, so "yes" or "true" set false. An absent
        // attribute leaves the FileLoop's existing value untouched.
        if( value != null ) {
            m_FileLoop.setRecursive("Yes".equals(value));
        }
        m_FileLoop.setParameterName(attrs.getValue( "parameter-name" ));
        super.initAttributes(attrs);
    }
    
    @Override
    protected void doEnd( String name ) {
        if( name.equals( "file-criteria" )) {
            FileCriteria fileCriteria = (FileCriteria)m_Delegate.getObject();
            m_FileLoop.addCriteria(fileCriteria);
        }
        else {
            super.doEnd(name);
        }
    }
}
