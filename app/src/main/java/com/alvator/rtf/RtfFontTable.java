/*
 * Collects the font names and charsets declared in an RTF font table while walking a parsed tree
 * as a visitor. When visit meets a control word named fonttbl, it scans the nested groups of that
 * word's parent group, and addFont turns each group into one entry: a name taken from the group's
 * last child and a charset taken from its fcharset parameter. Names and charsets go into two
 * parallel lists in order of appearance, so index k refers to the same entry in both. Returning
 * false after the table stops the whole walk.
 */
package com.alvator.rtf;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads fonttbl table.
 */
public class RtfFontTable implements RtfNode.IVisitor {

    /**
     * k is the entry's position in order of appearance, not the number written after \f in the
     * entry; an index outside 0..getFontCount()-1 throws from the list.
     */
    public String getFontName(int k) {
        return m_Fonts.get(k);
    }

    public Charset getFontCharset(int k) {
        return m_CharSets.get(k);
    }

    public int getFontCount() {
        return m_Fonts.size();
    }

    public boolean pushScope(RtfGroup group) {
        return true;
    }

    public boolean visit(RtfNode node) {
        if ("fonttbl".equals(node.getToken().getName())) {
            RtfGroup group = node.getParent();
            int children = group.getChildCount();
            // Starts at 1 to skip the group's first child, normally the fonttbl word itself; only
            // children that are groups become entries.
            for (int k = 1; k < children; ++k) {
                RtfNode child = group.getChild(k);
                if (child instanceof RtfGroup)
                    addFont((RtfGroup) child);
            }
            return false;
        } else
            return true;
    }

    public boolean popScope(RtfGroup group) {
        return true;
    }

    private void addFont(RtfGroup fontPrototype) {
        int children = fontPrototype.getChildCount();
        if (children == 0)
            return;
        // The last child carries the name; a nested group there has a null token and yields an
        // empty name, and for {\f0\fcharset128 Name;} the text "Name;" becomes "Name".
        RtfToken token = fontPrototype.getChild(children - 1).getToken();
        String fontName = (token == null || token.getData() == null) ? "" : token.getData();
        if (fontName.endsWith(";"))
            fontName = fontName.substring(0, fontName.length() - 1);
        m_Fonts.add(fontName);
        // Stays 0, mapped to CP1252, when there is no fcharset or its data is not a number; if
        // several appear, the last parsable one wins.
        int code = 0;
        for (int k = 0; k < children; ++k) {
            RtfNode node = fontPrototype.getChild(k);
            token = node.getToken();
            if (token == null)
                continue;
            String name = token.getName();
            if ("fcharset".equals(name))
                try {
                    code = Integer.parseInt(token.getData());
                } catch (NumberFormatException ex) {
                }
        }
        // Exactly one charset is added per name, keeping both lists the same length.
        m_CharSets.add(getCharset(code));
    }

    /**
     * Maps an fcharset code to a Java charset, with unknown codes such as 77 falling back to
     * US-ASCII; Charset.forName throws if the running JVM lacks the named encoding.
     */
    public static Charset getCharset(int code) {
        String encoding ;
        switch (code) {
        case 0:
            encoding = "CP1252"; // ANSI
            break;
        case 128:
            encoding = "Shift-JIS";
            break;
        case 134:
            encoding = "GB2312";
            break;
        case 136:
            encoding = "Big5";
            break;
        case 161:
            encoding = "CP1253"; // Greek
            break;
        case 162:
            encoding = "CP1254"; // Turkish
            break;
        case 163:
            encoding = "CP1258"; // Vietnamese
            break;
        case 177:
            encoding = "CP1255"; // Hebrew
            break;
        case 178:
            encoding = "CP1256"; // Arabic
            break;
        case 186:
            encoding = "CP1257"; // Baltic
            break;
        case 238:
            encoding = "CP1250"; // Eastern European
            break;
        case 130:
            encoding = "CP1361"; // Korean (Johab)
            break;
        case 222:
            encoding = "CP874"; // Thai
            break;
        default:
            encoding = "US-ASCII";
            break;
        }
        return Charset.forName(encoding);
    }

    /**
     * m_Fonts and m_CharSets grow together in addFont and are read with the same index.
     */
    private List<String> m_Fonts = new ArrayList<>();
    private List<Charset> m_CharSets = new ArrayList<>();
}
