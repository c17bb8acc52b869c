/*
 * Builds a Grid from SAX events: the constructor creates it and hands it to setText as well, and
 * getObject returns that same object. The opening tag's attributes are read once, and other
 * elements go to TextSAX. A flag becomes true only for exactly "Yes", and each of the three
 * numbers accepts a plain integer or a "pt" value multiplied by 20.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class GridSAX extends TextSAX
{
  private String m_Tag;

  public GridSAX()
  { this("grid");
  }

  public GridSAX(String tag)
  { super();
    m_Tag = tag;
    setGrid(new Grid());
  }

  public String getTag()
  { return m_Tag;
  }

  protected Grid m_Grid;

  protected void setGrid(Grid grid)
  { m_Grid = grid;
    setText(grid);
  }

  public Object getObject()
  { return m_Grid;
  }

  /**
   * m_Tag is read as the opening tag only while m_AttributesInitialized is false; a later element
   * of that name goes to TextSAX.
   */
  protected void doStart(String name, Attributes attributes)
  { if((!m_AttributesInitialized) && name.equals(m_Tag))
      initAttributes(attributes);
    else super.doStart(name, attributes);
  }

  protected void initAttributes(Attributes attributes)
  { String s;
    // The string attributes are copied even when missing, so an absent one sets the field to null.
    m_Grid.setWritingMode(attributes.getValue("writing-mode"));
    m_Grid.setGlyphOrientation(attributes.getValue("glyph-orientation"));
    m_Grid.setLineGridMode(attributes.getValue("line-grid-mode"));
    m_Grid.setLineGridProgression(attributes.getValue("line-grid-progression"));
    m_Grid.setBoxBorderColor(attributes.getValue("box-color"));
    // A flag changes only when its attribute is present; "Yes" gives true and any other text, such
    // as "yes" or "No", gives false.
    if((s = attributes.getValue("box-border-side")) != null)
      m_Grid.setBoxBorderSide("Yes".equals(s));
    if((s = attributes.getValue("box-border-top")) != null)
      m_Grid.setBoxBorderTop("Yes".equals(s));
    if((s = attributes.getValue("box-border-bottom")) != null)
      m_Grid.setBoxBorderBottom("Yes".equals(s));

    // The three numeric blocks share one rule: "15" gives 15, "15pt" or "15 pt" gives 300, "-2pt"
    // gives -40, and "1.5pt" fails both parses, logs the raw value and still stores 0.
    if((s = attributes.getValue("box-border-height")) != null)
    { int i = 0;
      try
      { i = Integer.parseInt(s);
      }
      catch(NumberFormatException nfe)
      { if(s.endsWith("pt"))
        { s = s.substring(0, s.length()-2).trim();
          try
          { i = 20 * Integer.parseInt(s);
          }
          catch(NumberFormatException nfe1)
          { m_Log.error("Can't process BoxBorderHeight : " + attributes.getValue("box-border-height"));
          }
        }
        else m_Log.error("Can't process BoxBorderHeight : " + attributes.getValue("box-border-height"));
      }
      m_Grid.setBoxBorderHeight(i);
    }

    if((s = attributes.getValue("char-offset-x")) != null)
    { int i = 0;
      try
      { i = Integer.parseInt(s);
      }
      catch(NumberFormatException nfe)
      { if(s.endsWith("pt"))
        { s = s.substring(0, s.length()-2).trim();
          try
          { i = 20 * Integer.parseInt(s);
          }
          catch(NumberFormatException nfe1)
          { m_Log.error("Can't process CharacterOffsetX : " + attributes.getValue("char-offset-x"));
          }
        }
        else m_Log.error("Can't process CharacterOffsetX : " + attributes.getValue("char-offset-x"));
      }
      m_Grid.setCharacterOffsetX(i);
    }

    if((s = attributes.getValue("char-offset-y")) != null)
    { int i = 0;
      try
      { i = Integer.parseInt(s);
      }
      catch(NumberFormatException nfe)
      { if(s.endsWith("pt"))
        { s = s.substring(0, s.length()-2).trim();
          try
          { i = 20 * Integer.parseInt(s);
          }
          catch(NumberFormatException nfe1)
          { m_Log.error("Can't process CharacterOffsetY : " + attributes.getValue("char-offset-y"));
          }
        }
        else m_Log.error("Can't process CharacterOffsetY : " + attributes.getValue("char-offset-y"));
      }
      m_Grid.setCharacterOffsetY(i);
    }
    super.initAttributes(attributes);
  }

  protected void doEnd(String name)
  { super.doEnd(name);
  }
 }
