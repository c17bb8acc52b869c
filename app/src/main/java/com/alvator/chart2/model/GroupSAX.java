package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 *  GroupSAX provides SAX functionality for Group object.
 *
 */
public class GroupSAX extends BasicSAXDelegate
{
  /**
   *  Create a new GroupSAX delegate using the default tag name.
   */
  public GroupSAX()
  {
    // Must match Group.getTagName, including the capital letter.
    this("Group");
  }

  /**
   *  Create a new GroupSAX delegate using the given tag name.
   *
   * @param tag  String that is used as the tag name for XML element.
   */
  public GroupSAX(String tag)
  {
    m_Tag = tag;
    setGroup(new Group());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setGroup(Group group)
  {
    m_Group = group;
  }

  public Object getObject()
  {
    return m_Group;
  }

  protected void doStart(String name, Attributes attrs)
  {
    if (!m_AttributesInitialized && name.equals(m_Tag))
      initAttributes(attrs);
    else
      super.doStart(name, attrs);
  }

  protected void initAttributes(Attributes attrs)
  {
    // Every field is overwritten, so a missing attribute sets null and replaces the constructor
    // default rather than keeping it.
    m_Group.setKey(attrs.getValue("key"));
m_Group.setSort(attrs.getValue("sort"));
m_Group.setGroup(attrs.getValue("group"));
m_Group.setOperation(attrs.getValue("operation"));
    super.initAttributes(attrs);
  }

  protected void doEnd(String name)
  {
    super.doEnd(name);
  }

  protected Group m_Group;

  private String m_Tag;
}
