/*
 * Turns a parsed RTF node tree into styled text runs for subclasses to draw. The tree walk calls
 * pushScope on entering each group, visit on each node and popScope on leaving each group. Each
 * group works on a copy of the attribute map, and the stack restores the outer map when the group
 * closes. visit reads the font and colour tables into m_Fonts and m_Colors and updates the current
 * attributes from control words. It appends each text run to m_ACS with AWT attributes built by
 * convertMap, and calls renderACS at each paragraph end. Some groups are skipped whole, using a
 * flag plus a count of nested groups opened since skipping began.
 */
package com.alvator.rtf;

import com.alvator.arch.ElxLoggerJ;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class RtfWalker implements RtfNode.IVisitor {

  public RtfWalker ()
  {
    // The attribute map and the default black colour at index 0 must exist before the first visit,
    // because convertMap reads both.
    initAttributes();
  }
  
  public float getBottom ()
  {
    return m_Bottom;
  }
  
  /**
   * Pushes current values of the attributes.
   *
   * @param group The current group.
   */
  @Override
  public boolean pushScope (RtfGroup group)
  {
    // While skipping, each nested group that opens is counted, so only the popScope of the group
    // that started the skip clears the flag.
    if (m_SkipToCloseGroup) m_SkipDepth++;
    // The outer map is saved and a copy becomes current, so changes made inside this group are
    // dropped when popScope restores the saved map.
    m_AttributeStack.push(m_Attributes);
    Map<String, Object> newMap = new HashMap<String, Object>();
    newMap.putAll(m_Attributes);
    m_Attributes = newMap;
    return true;
  }
  
  /**
   * Apply the keywords, to update current attributes.
   * 
   * @param pNode The current node being visited.
   */
  @Override
  public boolean visit(RtfNode pNode) {

    // Nothing inside a skipped group changes attributes or adds text, not even nested control
    // words.
    if (m_SkipToCloseGroup) {
      // skipping ...
      return true;
    }
    RtfToken token = pNode.getToken();
    int type=token.getType();
    // A type 8 token makes the rest of its enclosing group, nested groups included, be skipped.
    if (8==type) {
      // skip everything from open group to closing brace...
      m_SkipToCloseGroup = true;
    } else if (2==type) {
      String key=token.getName();
      // These table and metadata groups are ignored entirely; their content never reaches the text
      // runs.
      if ("generator".equals(token.getName())) {
        m_SkipToCloseGroup = true;
      } else if ("listtable".equals(token.getName())) {
        m_SkipToCloseGroup = true;
      } else if ("listoverridetable".equals(token.getName())) {
        m_SkipToCloseGroup = true;
      } else if ("info".equals(token.getName())) {
        m_SkipToCloseGroup = true;
      } else if ("pnseclv".equals(token.getName())) {
        m_SkipToCloseGroup = true;
      } else if ("fonttbl".equals(token.getName())) {
        // The font table is read from the group that holds this keyword and then skipped, so its
        // entries are not drawn as text.
        RtfGroup group = pNode.getParent();
        int count = group.getChildCount();
        if (count > 1) {
          // If child 1 is a group, each font has its own subgroup, which addFont parses; other
          // children are ignored.
          if (group.getChild(1) instanceof RtfGroup) {
            for (int i=1; i<count; ++i) {
              RtfNode node=group.getChild(i);
              if (node instanceof RtfGroup)
                addFont((RtfGroup)node);
            }
            m_SkipToCloseGroup = true;
          } else {
            // In the inline form, each entry ending in ";" gets the next sequential id, so
            // "Arial;" then "Times;" become ids "0" and "1".
            for (int i=1; i<count; ++i) {
              RtfNode node=group.getChild(i);
              RtfToken t = node.getToken();
              String data = t.getData();
              if (null!=data && data.endsWith(";")) {
                String name = data.substring(0, data.length() - 1);
                String id = String.valueOf(m_Fonts.size());
                m_Fonts.put(id,name);
              }
            }
            m_SkipToCloseGroup = true;
          }
        }
      } else if ("colortbl".equals(token.getName())) {
        // Clearing drops the default black from initAttributes, so the table's own entries take
        // the cf indexes from 0 on.
        m_Colors.clear();
        int red=0;
        int blue=0;
        int green=0;
        RtfGroup group = pNode.getParent();
        int count = group.getChildCount();
        // Child 0 is not read. Colour values carry over until reset, and each ";" adds the current
        // triple; a leading lone ";" adds (0,0,0) because all three start at 0.
        for (int i=1; i<count; ++i) {
          RtfNode node = group.getChild(i);
          RtfToken t = node.getToken();
          if ("red".equals(t.getName()))
            red = Integer.parseInt(t.getData());
          else if ("green".equals(t.getName()))
            green = Integer.parseInt(t.getData());
          else if ("blue".equals(t.getName()))
            blue = Integer.parseInt(t.getData());
          else if (";".equals(t.getData())) {
            // For example, red255, green0 and blue0 followed by ";" add Color(255,0,0) at the next
            // index.
            addColor(red,green,blue);
          }
        }
        m_SkipToCloseGroup = true;
      } else if ("pard".equals(key)) {
        // Paragraph defaults are set: text is collected again, alignment is left, and any
        // first-line indent or line spacing is dropped.
        m_Attributes.put("par",Boolean.TRUE);
        m_Attributes.put("q","l");
        m_Attributes.remove("fi");
        m_Attributes.remove("sl");
      } else if ("par".equals(key)) {
        // The runs gathered so far are drawn before bold is turned off for the next paragraph.
        renderACS();
        m_Attributes.put("b",Boolean.FALSE);
      } else if ("f".equals(key)) {
        m_Attributes.put(key,token.getData());
      } else if ("b".equals(key)) {
        // Any parameter other than "0" turns the style on, including none at all: "b" gives true
        // and "b0" gives false.
        m_Attributes.put(key,!"0".equals(token.getData()));
      } else if ("i".equals(key)) {
        m_Attributes.put(key,!"0".equals(token.getData()));
      } else if ("ul".equals(key)) {
        m_Attributes.put(key,!"0".equals(token.getData()));
      } else if ("ulnone".equals(key)) {
        m_Attributes.put("ul",Boolean.FALSE);
      } else if ("strike".equals(key)) {
        m_Attributes.put(key,!"0".equals(token.getData()));
      } else if ("ql".equals(key)) {
        m_Attributes.put("q","l");
      } else if ("qc".equals(key)) {
        m_Attributes.put("q","c");
      } else if ("qr".equals(key)) {
        m_Attributes.put("q","r");
      } else if ("qj".equals(key)) {
        m_Attributes.put("q","j");
      } else if ("qd".equals(key)) {
        m_Attributes.put("q","d");
      } else if ("sl".equals(key)) {
        m_Attributes.put(key,token.getData());
      } else if ("fi".equals(key)) {
        m_Attributes.put(key,token.getData());
      } else if ("tab".equals(key)) {
        // The tab becomes its own run carrying the current attributes.
        m_ACS.add("\t",convertMap());
      } else if ("pn".equals(key)) {
        m_SkipToCloseGroup=true;
      } else if ("stylesheet".equals(key)) {
        m_SkipToCloseGroup=true;
      } else if ("super".equals(key)) {
        m_Attributes.put("base","super");
      } else if ("sub".equals(key)) {
        m_Attributes.put("base","sub");
      } else if ("deflang".equals(key)) {
        ; // ignore
      } else if ("lang".equals(key)) {
        ; // ignore
      } else {
        // Parameterised words with no case of their own, such as fs and cf, are kept as strings;
        // for example "fs28" stores "28", which convertMap later parses.
        if (token.getData() != null)
          m_Attributes.put(key, token.getData());
        else {
          m_Log.warn("Don't know how to handle: "+token.getName());
        }
      }
    } else if (7==type) {
      // Comparing by identity works because the only value ever stored under "par" is the
      // Boolean.TRUE constant.
      if (Boolean.TRUE == m_Attributes.get("par")) {
        String data = token.getData();
        m_ACS.add(data,convertMap());
      }
    }
    return true;
  }
  
  /**
   * Pops out attributes to previous definition.
   *
   * @param group the current group.
   */
  @Override
  public boolean popScope (RtfGroup group)
  {
    // Restores the map saved by the matching pushScope, and ends skipping only when no nested
    // skipped group is still open.
    m_Attributes = m_AttributeStack.pop();
    if (0==m_SkipDepth)
      m_SkipToCloseGroup=false;
    else
      m_SkipDepth--;
    return true;
  }

  /**
   * Starting attributes: font size "24" is in half points, so text is 12 points until changed.
   */
  protected void initAttributes ()
  {
    m_Attributes = new HashMap<String, Object>();
    m_Attributes.put("par",Boolean.TRUE);      // Paragraph
    m_Attributes.put("b",Boolean.FALSE);       // Bold
    m_Attributes.put("i",Boolean.FALSE);       // Italic
    m_Attributes.put("strike",Boolean.FALSE);  // Strike through
    m_Attributes.put("fs","24");               // Font size = 24 (i.e. 12 points)
    m_Attributes.put("f","0");                 // Font reference
    m_Attributes.put("q","l");                 // Left aligned
    m_Attributes.put("base","normal");         // Base offset
    addColor(0,0,0);                           // Default black
  }

  /**
   * Renders the text collected so far.
   */
  protected abstract void renderACS ();
  
  /**
   * Adds one font-table entry. The id comes from the first "f" child, or is the next sequential id
   * if there is none. The name is the data of the last child without its trailing ";", so "{\f1
   * Arial;}" maps "1" to "Arial".
   */
  protected void addFont(RtfGroup groupNode)
  {
    int count = groupNode.getChildCount();
    String id=String.valueOf(m_Fonts.size());
    for (int i=0; i<count; ++i) {
      RtfToken t=groupNode.getChild(i).getToken();
      if ("f".equals(t.getName())) {
        id = t.getData();
        break;
      }
    }
    String data = groupNode.getChild(count-1).getToken().getData();
    if (data.endsWith(";")) {
      String name = data.substring(0,data.length()-1);
      m_Fonts.put(id,name);
    } else {
      m_Fonts.put(id,data);
    }
  }
  
  protected void addColor(int r, int g, int b)
  {
    m_Colors.add(new Color(r,g,b));
  }
  
  /**
   * Builds the AWT attribute map for one run from the current RTF attributes; it is called once
   * for each run added.
   */
  protected Map<AttributedCharacterIterator.Attribute,Object> convertMap ()
  {
    Map<AttributedCharacterIterator.Attribute,Object> group = new HashMap<AttributedCharacterIterator.Attribute,Object>();
    String fontId = "0";
    try {
      // If the stored value is not a String, the cast fails and the font id stays "0".
      fontId=(String)m_Attributes.get("f");
    } catch (Exception e) {
      ; // Safe to ignore
    }
    String fontName=m_Fonts.get(fontId);
    // A font id that is not in the table falls back to Serif.
    if (null==fontName)
      fontName="Serif";
    // Font size is in half points
    int pt = Integer.parseInt((String)m_Attributes.get("fs"));
    // Bold, Italic
    int style=0;
    if (Boolean.TRUE.equals(m_Attributes.get("b")))
      style |= Font.BOLD;
    if (Boolean.TRUE.equals(m_Attributes.get("i")))
      style |= Font.ITALIC;
    // The integer size is only a starting point; deriveFont sets the exact half-point size, so fs
    // "25" gives 12.5 points rather than 12.
    Font font = new Font(fontName,style,pt/2);
    font = font.deriveFont(pt/2F);
    // Underline, Strikethrough
    boolean ul=Boolean.TRUE.equals(m_Attributes.get("ul"));
    boolean strike=Boolean.TRUE.equals(m_Attributes.get("strike"));
    group.put(TextAttribute.FONT, font);
    if (ul)
      group.put(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON);
    if (strike)
      group.put(TextAttribute.STRIKETHROUGH,TextAttribute.STRIKETHROUGH_ON);
    // Super- and Sub-script
    String base = (String)m_Attributes.get("base");
    if ("sub".equals(base))
      group.put(TextAttribute.SUPERSCRIPT,TextAttribute.SUPERSCRIPT_SUB);
    else if ("super".equals(base))
      group.put(TextAttribute.SUPERSCRIPT,TextAttribute.SUPERSCRIPT_SUPER);
    // Color
    int colorIdx=0;
    // Without cf the first colour in the list is used; cf is an index into m_Colors.
    if (null!=(String)m_Attributes.get("cf"))
      colorIdx = Integer.parseInt((String)m_Attributes.get("cf"));
    Color col=m_Colors.get(colorIdx);
    group.put(TextAttribute.FOREGROUND,col);
    // Alignment
    String alignment = (String)m_Attributes.get("q");
    // "j" and "d" both map to full justification; the other three map to custom alignment values
    // that the renderer reads.
    if (alignment.equals("l"))
      group.put(ACI.ALIGNMENT,"Left");
    else if (alignment.equals("c"))
      group.put(ACI.ALIGNMENT,"Center");
    else if (alignment.equals("r"))
      group.put(ACI.ALIGNMENT,"Right");
    else if (alignment.equals("j") || alignment.equals("d"))
      group.put(TextAttribute.JUSTIFICATION, TextAttribute.JUSTIFICATION_FULL);
    // Line spacing
    String spacingStr = (String)m_Attributes.get("sl");
    // When sl or fi is absent, parseInt(null) throws NumberFormatException, so the attribute is
    // simply left out.
    try {
      int spacing=Integer.parseInt(spacingStr);
      group.put(ACI.LINE_SPACING,spacing);
    } catch (NumberFormatException nfe) {
      ; // Safe to ignore ...
    }
    // First line indent
    String indentStr = (String)m_Attributes.get("fi");
    try {
      int indent=Integer.parseInt(indentStr);
      group.put(ACI.FIRST_LINE_INDENT,indent);
    } catch (NumberFormatException nfe) {
      ; // Safe to ignore ...
    }
    return group;
  }
  
  /**
   * Collects the styled runs of the current paragraph until renderACS draws them.
   */
  protected ACS m_ACS = new ACS();
  // Document walker state
  protected Map<String,Object> m_Attributes;
  /**
   * Holds the map of each open group's enclosing scope, pushed and popped in pairs.
   */
  protected Stack<Map<String,Object>> m_AttributeStack = new Stack<Map<String,Object>>();
  /**
   * Maps a font id string to its font name.
   */
  protected Map<String,String> m_Fonts = new HashMap<String,String>();
  /**
   * The list position is the cf value that selects the colour.
   */
  protected List<Color> m_Colors = new ArrayList<Color>();
  protected float m_X;
  protected float m_Y;
  protected float m_Bottom;
  protected int m_LineHeight;
  protected int m_LastLineHeight;
  /**
   * Set by visit and cleared by popScope; m_SkipDepth counts the nested groups opened since then.
   */
  private boolean m_SkipToCloseGroup;
  private int m_SkipDepth;
  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RtfWalker.class);
}
