/*
 * Base class for model elements that own an ordered list of child RawModelElements plus one Fill
 * property. The add and remove methods keep each child's parent link in step with the list. When a
 * tree model is attached, they also fire insert, remove or structure-changed events so a tree view
 * can follow. Fill takes the first slot after RawModelElement's properties, at m_IndexOffset; any
 * lower index goes to the superclass. A Fill value that was never set is resolved through a chain
 * of styles. Subclasses supply deepCopy and call copyInto to clone the children.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class BasicRawElementHolder extends RawModelElement implements IBean,
                                                  PropertyImplementor,
                                                  IRawElementHolder
{
  @Override
  public String getTagName()
  {
    return "basic-element-holder";
  }

  @Override
  public void loaded()
  {
    super.loaded();

    // Children are told they are loaded after this element's own loaded step.
    for (IBean child : m_RawElement)
    {
      child.loaded();
    }
  }

  public static boolean isHidden(String name)
  {
    return false;
  }

  @Override
  public void dispose()
  {
    // The null check lets dispose run twice. After dispose the list is null, so any add or remove
    // call throws NullPointerException.
    if (m_RawElement != null)
    {
      for (IBean child : m_RawElement)
      {
        child.dispose();
      }
    }
    m_RawElement = null;
  }

  @Override
  public void copyAttrs(Element elem)
  {
    if (m_Fill != null)
    {
      // Only a Fill set locally is written; a value that comes from a style is left out.
      elem.setAttribute("fill", m_Fill.booleanValue() ? "Yes" : "No");
    }
    super.copyAttrs(elem);
  }


  @Override
  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    return (BasicRawElementHolder) super.shallowCopy();
  }

  // This will add the specified RawModelElement to the end of the list modify the tree accordingly.
  public void addRawElement(RawModelElement rawElement)
  {
    // The element is appended without a duplicate check. With 3 children already present, the new
    // one lands at index 3, and that index goes into the insert event.
    m_RawElement.add(rawElement);
    rawElement.setParent(this);

    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      int index = m_RawElement.indexOf(rawElement);
      // The event is fired only after the list and the parent link are updated, so listeners see
      // the final state.
      treeModel.fireInsertedEvent(treeModel.getTreePath(this), new int[]
        { index }, new Object[]
        { rawElement });
    }
  }

  public void addRawElement(int index, RawModelElement rawElement)
  {
    // The index must lie between 0 and the current size, or List.add throws
    // IndexOutOfBoundsException.
    m_RawElement.add(index, rawElement);
    rawElement.setParent(this);

    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      int indx = m_RawElement.indexOf(rawElement);
      treeModel.fireInsertedEvent(treeModel.getTreePath(this), new int[]
        { indx }, new Object[]
        { rawElement });
    }
  }

  public void addAllRawElements(Collection<RawModelElement> rawElements)
  {
    m_RawElement.addAll(rawElements);
    for (RawModelElement ele : rawElements)
    {
      ele.setParent(this);
    }

    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      // A bulk add fires one structure-changed event for the holder instead of one insert event
      // per child.
      treeModel.fireStructureChangedEvent(treeModel.getTreePath(this));
    }
  }

  public int indexOfRawElement(RawModelElement rawElement)
  {
    return m_RawElement.indexOf(rawElement);
  }

  public void removeRawElement(RawModelElement rawElement)
  {
    // The index must be taken before removal, because once the element is gone indexOf returns -1.
    int index = m_RawElement.indexOf(rawElement);

    m_RawElement.remove(rawElement);
    rawElement.setParent(null);

    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      treeModel.fireRemovedEvent(treeModel.getTreePath(this), new int[]
        { index }, new Object[]
        { rawElement });
    }
  }

  public void removeAllRawElements(Collection rawElements)
  {
    // The raw collection must hold only RawModelElements, or the cast loop below throws
    // ClassCastException.
    m_RawElement.removeAll(rawElements);

    for (RawModelElement re : (Collection<RawModelElement>)rawElements)
    {
      re.setParent(null);
    }

    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      treeModel.fireStructureChangedEvent(treeModel.getTreePath(this));
    }
  }

  public void removeAllRawElements()
  {
    // Parent links are cleared before the list is emptied, since nothing is left to iterate
    // afterwards.
    for (RawModelElement elem : m_RawElement)
    {
      elem.setParent(null);
    }
    m_RawElement.clear();
    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      treeModel.fireStructureChangedEvent(treeModel.getTreePath(this));
    }
  }

  @Override
  public RawModelElement getRawElement(int index)
  {
    return m_RawElement.get(index);
  }

  @Override
  public int getRawElementCount()
  {
    return m_RawElement.size();
  }

  @Override
  public Iterator<RawModelElement> getRawElementIterator()
  {
    return m_RawElement.iterator();
  }

  @Override
  public List<RawModelElement> getRawElementList()
  {
    // This returns the live list, so changes made through it skip the parent links and tree
    // events.
    return m_RawElement;
  }

  public void setRawElementList(List<RawModelElement> rawElementList)
  {
    // The new list is stored as given; its elements' parents are not set here.
    m_RawElement = rawElementList;

    Chunk.MyTreeModel treeModel = getTreeModel();
    if (treeModel != null)
    {
      treeModel.fireStructureChangedEvent(treeModel.getTreePath(this));
    }

  }

  public abstract BasicRawElementHolder deepCopy(); 

  protected void copyInto(BasicRawElementHolder copy)
  {
    super.copyInto(copy);
    copy.m_Fill = m_Fill;
    // The copy gets a fresh list before children are added, so it never adds into a list it might
    // share with the original. addRawElement then sets each copied child's parent to the copy.
    copy.m_RawElement = new ArrayList<RawModelElement>();
    for (RawModelElement ele : m_RawElement)
    {
      RawModelElement copiedElement = ele.deepCopy();
      copy.addRawElement(copiedElement);
    }
  }
  protected List<RawModelElement> m_RawElement = new ArrayList<RawModelElement>();
  protected Boolean               m_Fill;

  @Override
  public void cacheProperties()
  {
    // Every index, including the superclass's, that has no local value is filled with its resolved
    // default. This stores style-derived values as local ones, and a resolved Fill of TRUE runs
    // doFill.
    int num = getPropertyCount();
    for (int i = 0; i < num; i++)
    {
      if (getLocalPropertyValue(i) == null)
      {
        Object value = getDefaultPropertyValue(i);
        setPropertyValue(i, value);
      }
    }
  }

  // Attributes
  public boolean isFill() { Boolean v = m_Fill; if (v == null) v = (Boolean)getDefaultPropertyValue(m_IndexOffset+1-1); return v; }
  /**
   * Only TRUE triggers doFill; false or null just stores the value. The primitive overload
   * autoboxes and behaves the same way.
   */
  public void setFill(boolean v) { m_Fill = v; if(Boolean.TRUE.equals(m_Fill)) {doFill();} }
  public void setFill(Boolean v) { m_Fill = v; if(Boolean.TRUE.equals(m_Fill)) {doFill();} }

  public void getPropertyNames(Set<Name> set)
  {
    set.addAll(Arrays.asList(m_PropertyNames));
    super.getPropertyNames(set);
  }


  /**
   * Properties for this class.
   */
  @Override
  public int getPropertyCount() { return getStaticPropertyCount(); }
  public static int getStaticPropertyCount()
  {
    // If RawModelElement has 20 properties, the offset is 20, the count is 21, and Fill is index
    // 20.
    return m_IndexOffset + m_PropertyNameStrings.length; //property_count
  }

  @Override
  public int getPropertyIndex(String name)
  {
    int n = BeanUtil.indexOf(name, m_PropertyNameStrings);
    if (n < 0)
    {
      return super.getPropertyIndex(name);
    }
    else
    {
      // The position in this class's name array is shifted by the offset to give a global index.
      return n + m_IndexOffset;
    }
  }

  @Override
  public Property getProperty(Name name)
  {
    int n = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (n < 0)
    {
      return super.getProperty(name);
    }
    else
    {
      return new Property(this, m_IndexOffset+n);
    }
  }

  @Override
  public Name getPropertyName(int n)
  {
    if (n < m_IndexOffset) return super.getPropertyName(n);
    return m_PropertyNames[n-m_IndexOffset];
  }

  @Override
  public PropertyType getPropertyType(int n)
  {
    if (n < m_IndexOffset) return super.getPropertyType(n);
    return m_PropertyTypes[n-m_IndexOffset];
  }

  @Override
  public void setPropertyValue(int n, Object v)
  {
    if (n < m_IndexOffset)
    {
      super.setPropertyValue(n, v);
    }
    else
      try
      {
        n = n - m_IndexOffset;
        switch (n)
        {
        // A value that is not a Boolean throws ClassCastException, which the catch below turns
        // into IllegalArgumentException. The error message shows the relative index, because n has
        // already been reduced: global offset + 3 is reported as 3.
        case 0: m_Fill = (Boolean)v; if(Boolean.TRUE.equals(m_Fill)) {doFill();} return;
        default: throw new IllegalArgumentException("No such property index: " + n + " in " + getClass());
        }
      }
      catch (Exception x)
      {
        throw new IllegalArgumentException("Error setting " + n + " with " + v + "(" + (v == null ? null : v.getClass()) + ") : " + x);
      }
  }

  @Override
  public Object getPropertyValue(Name name)
  {
    int n = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
    if (n < 0)
    {
      return super.getPropertyValue(name);
    }
    else
    {
      return getPropertyValue(m_IndexOffset + n);
    }
  }

  @Override
  public boolean isLocalPropertyValue(int n)
  {
    // Only a locally stored value counts; a value resolved from a style does not.
    return getLocalPropertyValue(n) != null;
  }

  @Override
  protected Object getLocalPropertyValue(int n)
  {
    if (n < m_IndexOffset) return super.getLocalPropertyValue(n);
    switch (n - m_IndexOffset)
    {
    case 0: return m_Fill;
    default: throw new IllegalArgumentException("No such property index " + n + " in " + getClass());
    }
  }

  @Override
  protected Object getDefaultPropertyValue(int n)
  {
    // The first non-null value wins, in this order: the element's own style, then the parent (for
    // inherited names only), then the resource provider's default style, then the global
    // DefaultStyle.
    if (n < m_IndexOffset) return super.getDefaultPropertyValue(n);
    Object v = null;
    Name name = m_PropertyNames[n - m_IndexOffset];
    if (m_Style != null)
    {
      v = m_Style.getValue(name);
    }

    // Inherit from parent
    if (v == null && StyleManager.isInherited(name))
    {
      IStyledElement parent = getParentStyledElement();
      if (parent != null)
      {
        v = parent.getPropertyValue(name);
      }
    }
    if (v == null)
    {
      IResourceProvider prov = getResourceProvider();

      if (prov != null)
      {
        IStyle ps = prov.getStyle(getDefaultStyle());
        if (ps != null)
        {
          v = ps.getValue(name);
        }
      }
    }

    if (v == null)
    {
      v = DefaultStyle.current().getValue(name);
    }
    return v;
  }

  private static String m_PropertyNameStrings[] =
  {
    "RawModelElement.Fill".intern()
  };

  /**
   * This array runs parallel to the name array: same length and same order.
   */
  private static String m_PropertyTypeStrings[] =
  {
    "Boolean"
  };

  private static int m_IndexOffset;

  private static Name         m_PropertyNames[];
  private static PropertyType m_PropertyTypes[];

  // Initialize property names and types.
  static
  {
    try
    {
      // The block offset equals the superclass property count, computed once when the class
      // initialises.
      m_IndexOffset = RawModelElement.getStaticPropertyCount();

      int n = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[n];
      m_PropertyTypes = new PropertyType[n];

      for (int i = 0; i < n; ++i)
      {
        m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
        m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    }
    catch (Throwable x)
    {
      // An initialisation error is logged instead of thrown, so class loading still completes.
      logError("Error in property initialization", x);
    }
  }

  public static int getIndexOffset()
  {
    return m_IndexOffset;
  }

}
