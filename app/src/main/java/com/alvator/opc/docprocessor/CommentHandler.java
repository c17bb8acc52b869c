/*
 * Collects the comments of a package's main document and repositions their anchors. The
 * constructor reads the comments part into an id-to-text map, then walks every descendant of the
 * body. Each commentRangeStart is wrapped, and a start is created for any commentReference whose
 * id had no earlier range start. The created starts are inserted only after the walk, through
 * Fixup objects, so the body is not changed while its descendant iterator is still running.
 * Finally each range start, except those whose text begins with /Elx/RenderIf, is moved before its
 * enclosing table row, table or paragraph.
 */
package com.alvator.opc.docprocessor;

import com.alvator.jdom.Element;
import com.alvator.jdom.filter.Filter;
import com.alvator.opc.XMLPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommentHandler {
    
    public CommentHandler(com.alvator.opc.Package pkg) {
        m_Package = pkg;
        
        loadCommentInfo();
        
        // Without a document part, the comment list stays empty and nothing is moved.
        XMLPart part = (XMLPart) m_Package.getPart("/word/document.xml");
        if (part!=null) {
            Element document = part.getDocument().getRootElement();
            Element body = document.getChild("body", Processor.NS_W);
            Set<String> seen = new HashSet<String>();
            List<Fixup> fixups = new ArrayList<Fixup>();
            Iterator<Object> it = body.getDescendants();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof Element) {
                    Element e = (Element) o;
                    if (XMLUtil.equals(e, "commentRangeStart", Processor.NS_W)) {
                        String id = e.getAttributeValue("id", Processor.NS_W);
                        // The text is null when the comments part is missing or lacks this id.
                        m_Comments.add(new Comment(e, id, m_CommentInfo.get(id)));
                        seen.add(id);
                    } else if (XMLUtil.equals(e, "commentReference", Processor.NS_W)) {
                        String id = e.getAttributeValue("id", Processor.NS_W);
                        // Only ids whose range start appeared earlier in document order are in
                        // seen.
                        if (!seen.contains(id)) {
                            // For whatever reason, the XML for this comment lacks a matching commentRangeStart.
                            // We add one here.
                            Element rangeStart = new Element("commentRangeStart", Processor.NS_W);
                            rangeStart.setAttribute("id", id, Processor.NS_W);
                            // The new start is inserted before the reference's parent element, not
                            // before the reference itself.
                            Element parent = (Element) e.getParent();
                            fixups.add(new Fixup(parent, rangeStart));
                            m_Comments.add(new Comment(rangeStart, id, m_CommentInfo.get(id)));
                        }
                    }
                }
            }
            for (Fixup fixup : fixups) {
                fixup.fix();
            }
            
            // Runs after the fixups, so created starts are moved too.
            adjustComments();
        }
    }
        
    public List<Comment> getComments() {
        // An unmodifiable view; callers cannot add or remove comments through it.
        return Collections.unmodifiableList(m_Comments);
    }
    
    /**
     * Gives null for an id that has no comment in the comments part.
     */
    public String getComment(String id) {
        return m_CommentInfo.get(id);
    }
    
    private void adjustComments() {
        for (Comment comment : m_Comments) {
            // A comment with no text in the comments part gives null here and is moved like
            // any other comment.
            if (comment.getText() != null && comment.getText().startsWith("/Elx/RenderIf")) {
                // If the text starts with /Elx/RenderIf then we need to leave the
                // comment exactly where it is in order for the document processing
                // to work.
            } else {
                moveToTableRowOrPara(comment);
            }
        }
    }
    
    /**
     * Every ancestor is searched for a row before any is searched for a paragraph, so a comment in
     * a paragraph inside a table cell goes before the row. With neither ancestor, the comment
     * stays where it is.
     */
    private void moveToTableRowOrPara(Comment comment) {
        List<Element> ancestors = XMLUtil.ancestors(comment.getElement());
        
        // Look for an enclosing TR first, then for an enclosing P:
        
        for (Element ancestor : ancestors) {
            if (XMLUtil.equals(ancestor, "tr", Processor.NS_W)) {

                // Remove the comment range start and insert it before
                // the table row (or before the table for its first row):
                
                comment.removeFromDocument();
                // A first row goes before the whole table rather than before the row.
                if (isFirstRow(ancestor)) {
                    Element table = (Element) ancestor.getParent();
                    XMLUtil.insertBefore(table, comment.getElement());
                } else {
                    XMLUtil.insertBefore(ancestor, comment.getElement());
                }
                
                return;
            }
        }
        
        for (Element ancestor : ancestors) {
            if (XMLUtil.equals(ancestor, "p", Processor.NS_W)) {
                
                // Remove the comment range start and insert it before
                // the paragraph:
                
                comment.removeFromDocument();
                XMLUtil.insertBefore(ancestor, comment.getElement());
                break;
            }
        }
    }
    
    private boolean isFirstRow(Element tr) {
        Element left = XMLUtil.previousSibling(tr);
        // Only the local name is compared. A preceding non-row sibling, or none at all, makes this
        // the first row.
        return (left==null || !left.getName().equals("tr"));
    }

    private void loadCommentInfo() {
        m_CommentInfo = new HashMap<String,String>();

        XMLPart part = (XMLPart) m_Package.getPart("/word/comments.xml");
        if (part!=null) {
            Element doc = part.getDocument().getRootElement();
            // Comments without an id attribute are stored under a null key.
            List<Element> children = doc.getChildren("comment", Processor.NS_W);
            for (Element comment : children) {
                String id = comment.getAttributeValue("id", Processor.NS_W);
                // All w:t texts are joined with no separator: texts "/Elx/RenderIf" and " x" give
                // "/Elx/RenderIf x".
                String content = concatText(comment.getDescendants(new WTextFilter()));
                m_CommentInfo.put(id, content);
            }
        }
    }
    
    static String concatText(Iterator<?> ite) {
        StringBuilder sb = new StringBuilder();
        while (ite.hasNext()) {
            // The cast relies on the filter passing only elements.
            Element elem = (Element) ite.next();
            sb.append(elem.getText());
        }
        return sb.toString();
    }
    
    /**
     * Defers inserting a created range start before its target until the body walk has finished.
     */
    private static class Fixup {
        public Fixup(Element target, Element missing) {
            this.target = target;
            this.missing = missing;
        }
        public void fix() {
            XMLUtil.insertBefore(target, missing);
        }
        public Element target, missing;
    }
    
    private static class WTextFilter implements Filter {
        public boolean matches(Object o) {
            // Matches w:t elements only, so other text nodes in a comment are ignored.
            return o instanceof Element && XMLUtil.equals((Element) o, "t", Processor.NS_W);
        }
    }

    private final com.alvator.opc.Package m_Package;
    private List<Comment> m_Comments = new ArrayList<Comment>();
    
    // Map of comment ID to comment text:
    
    private Map<String,String> m_CommentInfo;
}
