package com.alvator.opc.docprocessor;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.opc.XMLPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {
    /**
     * Each body paragraph whose text forms a configuration line is removed after the loop, so the
     * list is not changed while it is being iterated.
     */
    public Config(com.alvator.opc.Package pkg) {
    
        XMLPart part = (XMLPart) pkg.getPart("/word/document.xml");
        if (part!=null) {
            Element doc = part.getDocument().getRootElement();
            Element body = doc.getChild("body", Processor.NS_W);
            List<Element> toRemove = new ArrayList<Element>();
            // Only top-level body paragraphs and the direct runs inside them are read.
            for (Element p : (List<Element>) body.getChildren("p", Processor.NS_W)) {
                List<Element> rs = p.<Element>getChildren("r", Processor.NS_W);
                StringBuilder sb = new StringBuilder();
                for (Element r : rs) {
                    Element t = r.getChild("t", Processor.NS_W);
                    if (t!=null)
                        sb.append(t.getText());
                }
                if (sb.length() > 0) {
                    // The joined runs are trimmed before matching, so spaces around the text are
                    // ignored.
                    String c = sb.toString().trim();
                    if (buildConfig(c))
                        toRemove.add(p);
                }
            }
            for (Element p : toRemove) {
                body.removeContent(p);
            }
        }
    }

    /**
     * Build a configuration value from its textual description. The format looks like &quot; 
     * /Elx/<i>node-name</i>/<i>node-name</i>/&hellip;/<i>node-name</i> &quot;
     * optionally following by an equal sign and a value.
     *
     * @param text the text to examine for configuration members
     * @return true if the text contains configuration members
     */

    public boolean buildConfig(String text) {
        m_Log.debug("buildConfig "+text);
        // The special keys are checked before the general "/Elx/" case, so they never become
        // nodes. Prefix and Suffix values keep spaces inside them and may be repeated.
        if (text.startsWith("/Elx/Prefix=")) {
            String prefix = text.substring("/Elx/Prefix=".length());
            m_Prefixes.add(prefix);
        } else if (text.startsWith("/Elx/Suffix=")) {
            String suffix = text.substring("/Elx/Suffix=".length());
            m_Suffixes.add(suffix);
        } else if (text.startsWith("/Elx/Aspose/Resize")) {
            m_AsposeResize = true;
        } else if (text.startsWith("/Elx/Aspose/Replace/")) {
            String rest = text.substring("/Elx/Aspose/Replace/".length());
            int eq = rest.indexOf("=");
            // A replacement needs a non-empty key before "=". A later key replaces an earlier one.
            if (eq > 0) {
                String from = rest.substring(0,eq).trim();
                String to = rest.substring(eq+1).trim();
                m_AsposeReplacements.put(from, to);
            }
        } else if (text.startsWith("/Elx/")) {
            define(text);
        } else {
            return false;
        }
        return true;
    }

    /**
     * This can define a configuration value from its textual description. The format looks like &quot; 
     * /Elx/<i>node-name</i>/<i>node-name</i>/&hellip;/<i>node-name</i>/ &quot;
     *
     * @param text the text to examine for configuration value information
     * @return the &quot;leaf&quot; node that was described.
     */

    public Node define(String text) {
        String t = text.startsWith("/") ? text.substring(1) : text;
        // split drops trailing empty strings, so a trailing "/" adds no empty node.
        String[] ss = t.split("/");
        Node curNode = m_Root;
        for (int i = 0; i < ss.length; i++)
            curNode = curNode.buildChild(ss[i]);
        return curNode;
    }
    
    /**
     * Get the node at the given path.
     * 
     * @param nodePath the node path, formatted like a file path
     * @return the Node at the given path, or null if none.
     */
    
    public Node getNode(String nodePath) {
        // Paths are relative to the unnamed root, and "" or "/" returns the root itself.
        String path = nodePath.startsWith("/") ? nodePath.substring(1) : nodePath;
        if (StringUtil.isEmpty(path))
            return m_Root;
        String[] ss = path.split("/");
        Node curNode = m_Root;
        for (int i = 0; i < ss.length; i++) {
            curNode = curNode.getChild(ss[i]);
            if (curNode == null)
                break;
        }
        return curNode;
    }
    
    /**
     * Get prefixes defined in the &quot;/Elx&quot; configuration.
     */
    
    public List<String> getPrefixes() {
        return m_Prefixes;
    }

    /**
     * Get suffixes defined in the &quot;/Elx&quot; configuration.
     */
    
    public List<String> getSuffixes() {
        return m_Suffixes;
    }
    
    /**
     * Get flag for whether Aspose should resize images
     */
    
    public boolean getAsposeResize() {
        return m_AsposeResize;
    }
    
    /**
     * Get Aspose string replacements
     */
    
    public Map<String,String> getAsposeReplacements() {
        return m_AsposeReplacements;
    }
    
    private Node m_Root = new Node(null, "");
    private List<String> m_Prefixes = new ArrayList<String>();
    private List<String> m_Suffixes = new ArrayList<String>();
    private boolean m_AsposeResize = false;
    private Map<String,String> m_AsposeReplacements = new HashMap<String,String>();
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Config.class);
}
