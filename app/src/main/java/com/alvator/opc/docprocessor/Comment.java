/*
 * Wraps one comment anchor element with its id and the comment text found for it. isStart tells
 * whether the element is a commentRangeStart, and removeFromDocument detaches it so it can be
 * reinserted elsewhere.
 */
package com.alvator.opc.docprocessor;

import com.alvator.jdom.Element;
import com.alvator.jdom.Parent;

public class Comment {
    
    public Comment(Element element, String id, String content) {
        m_Element = element;
        m_Id = id;
        m_Text = content;
    }
    
    public Element getElement() {
        return m_Element;
    }
    
    public boolean isStart() {
        return "commentRangeStart".equals(m_Element.getName());
    }
    
    public String getText() {
        return m_Text;
    }
    
    public void removeFromDocument() {
        Parent parent = m_Element.getParent();
        // A detached element has no parent, so removal is then a no-op.
        if (parent!=null)
            parent.removeContent(m_Element);
    }
    
    public String toString() {
        return "Comment("+m_Id+","+m_Text+")";
    }
    
    private final Element m_Element;
    private final String m_Id;
    private final String m_Text;
}
