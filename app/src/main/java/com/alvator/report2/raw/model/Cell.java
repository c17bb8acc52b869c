/*
 * A layout cell that extends RectHolder with one integer property, weight, exposed through an
 * index-based property table. Its indices start right after RectHolder's static property count.
 * Name lookups try this class's own names first and fall back to the superclass, while any index
 * below the offset is passed to the superclass. The weight setters clamp negative values to zero
 * and tell registered listeners "Cell.Weight" changed, and an element added to the cell has its
 * shape sized to the cell's rectangle.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.ChangeListener;
import com.alvator.sax.ChangeNotifier;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Cell extends RectHolder implements IBean, PropertyImplementor,
    ChangeNotifier
{
  /**
   * Hides the same two names that getPropertyNames removes from the visible set.
   */
  public static boolean isHidden(String name)
  {
    if (BeanUtil.methodMatches(name, "RawModelElement.LockHandles")) {
      return true;
    }
    if (BeanUtil.methodMatches(name, "RawModelElement.Fill")) {
      return true;
    }
    return false;
  }

  /**
   * Sets a local weight of 100 rather than leaving it null, so copyAttrs and CellSAXOut write a
   * weight for a new cell.
   */
  public Cell()
  {
    setWeight(100);
  }

  @Override
  public String getTagName()
  {
    return "cell";
  }

  @Override
  public void loaded()
  {
    super.loaded();
  }

  @Override
  public void dispose()
  {
  }

  @Override
  public void copyAttrs(Element e)
  {
    // A null weight means no local value, so no attribute is written for it.
    if (m_Weight != null) {
      e.setAttribute("weight", m_Weight.toString());
    }
    super.copyAttrs(e);
  }

  @Override
  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    return (Cell)super.shallowCopy();
  }

  public Cell(int weight)
  {
    setWeight(weight);
  }

  @Override
  public void addRawElement(RawModelElement e)
  {
    // The superclass adds the element first; then a child with a shape takes this cell's
    // rectangle, and a child without one is left alone.
    super.addRawElement(e);
    Shape shape = e.getShape();
    if (shape != null) {
      shape.setRect(getShape().getRect());
    }
  }

  @Override
  protected void doFill()
  {
  }

  /**
   * The four geometry properties report as read-only; every other index, Cell.Weight included,
   * reports as editable.
   */
  @Override
  public boolean isPropertyEditable(int pos)
  {
    if (pos == getPropertyIndex("Common.Left")) {
      return false;
    }
    if (pos == getPropertyIndex("Common.Top")) {
      return false;
    }
    if (pos == getPropertyIndex("Common.Width")) {
      return false;
    }
    if (pos == getPropertyIndex("Common.Height")) {
      return false;
    }
    return true;
  }

  public void addChangeListener(ChangeListener listener)
  {
    // The set is created on first use; a HashSet registers a listener added twice only once.
    if (m_ChangeListeners == null) {
      m_ChangeListeners = new HashSet<ChangeListener>();
    }
    m_ChangeListeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener)
  {
    if (m_ChangeListeners == null) {
      return;
    }
    m_ChangeListeners.remove(listener);
    // Drops the set back to null once empty, so notifyChanged skips it.
    if (m_ChangeListeners.size() == 0) {
      m_ChangeListeners = null;
    }
  }

  public void notifyChanged(String property)
  {
    if (m_ChangeListeners != null) {
      // Listeners are called in HashSet order, which is not fixed.
      for (ChangeListener listener : m_ChangeListeners) {
        listener.beanChanged(this, property);
      }
    }
  }

  @Override
  public void cacheProperties()
  {
    // Each property with no local value is set to its default. For Cell.Weight the default is
    // null, so a null weight stays null, but listeners are still notified.
    int count = getPropertyCount();
    int i;
    for (i = 0; i < count; i++) {
      if (getLocalPropertyValue(i) == null) {
        setPropertyValue(i, getDefaultPropertyValue(i));
      }
    }
  }

  public int getWeight()
  {
    Integer value = m_Weight;
    if (value == null) {
      // The sum is m_IndexOffset, the index of Cell.Weight, so the fallback is the weight's
      // default value.
      value = (Integer)getDefaultPropertyValue(m_IndexOffset + 1 - 1);
    }
    return value;
  }

  public void setWeight(int v)
  {
    // A call with -5 stores 0; listeners are notified on every call, even when the value is
    // unchanged.
    if (v < 0) {
      v = 0;
    }
    m_Weight = v;
    notifyChanged("Cell.Weight");
  }

  /**
   * Takes null to clear the local weight; a negative value is clamped to 0 as in the int overload.
   */
  public void setWeight(Integer v)
  {
    if (v != null && v < 0) {
      v = 0;
    }
    m_Weight = v;
    notifyChanged("Cell.Weight");
  }

  @Override
  public void getPropertyNames(Set<Name> props)
  {
    props.addAll(Arrays.asList(m_PropertyNames));
    // Removal runs after the superclass call so that names added by RectHolder are also removed.
    super.getPropertyNames(props);
    props.remove(Name.apply("RawModelElement.LockHandles", ""));
    props.remove(Name.apply("RawModelElement.Fill", ""));
  }

  @Override
  public int getPropertyCount()
  {
    // If RectHolder has N properties, this gives N+1, and Cell.Weight sits at index N.
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  public static int getStaticPropertyCount()
  {
    return m_IndexOffset + m_PropertyNameStrings.length;
  }

  @Override
  public int getPropertyIndex(String name)
  {
    int pos = BeanUtil.indexOf(name, m_PropertyNameStrings);
    if (pos < 0) {
      return super.getPropertyIndex(name);
    }
    // For "Cell.Weight", own position 0 becomes index m_IndexOffset.
    return pos + m_IndexOffset;
  }

  @Override
  public Property getProperty(Name key)
  {
    int pos = BeanUtil.indexOf(key.getName(), m_PropertyNameStrings);
    if (pos < 0) {
      return super.getProperty(key);
    }
    pos += m_IndexOffset;
    return new Property(this, pos);
  }

  @Override
  public Name getPropertyName(int pos)
  {
    if (pos < m_IndexOffset) {
      return super.getPropertyName(pos);
    }
    return m_PropertyNames[pos - m_IndexOffset];
  }

  @Override
  public PropertyType getPropertyType(int pos)
  {
    if (pos < m_IndexOffset) {
      return super.getPropertyType(pos);
    }
    return m_PropertyTypes[pos - m_IndexOffset];
  }

  @Override
  public void setPropertyValue(int pos, Object newValue)
  {
    if (pos < m_IndexOffset) {
      super.setPropertyValue(pos, newValue);
      return;
    }
    try {
      // Any failure, including a ClassCastException for a non-Integer value or the unknown-index
      // case, is rethrown as IllegalArgumentException. By then pos has been reduced, so the
      // message shows the index relative to this class.
      pos -= m_IndexOffset;
      switch (pos) {
      case 0:
        // The Integer cast selects setWeight(Integer), so a null value clears the weight instead
        // of failing on unboxing.
        setWeight((Integer)newValue);
        break;
      default:
        throw new IllegalArgumentException("No such property index: " + pos +
            " in " + getClass());
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Error setting " + pos + " with " +
          newValue + "(" + (newValue == null ? null : newValue.getClass()) + ") : " + e);
    }
  }

  @Override
  public Object getPropertyValue(Name key)
  {
    int pos = BeanUtil.indexOf(key.getName(), m_PropertyNameStrings);
    if (pos < 0) {
      return super.getPropertyValue(key);
    }
    return getPropertyValue(m_IndexOffset + pos);
  }

  @Override
  public boolean isLocalPropertyValue(int pos)
  {
    // Returns false for every index, including those that belong to the superclass.
    return false;
  }

  @Override
  protected Object getLocalPropertyValue(int pos)
  {
    if (pos < m_IndexOffset) {
      return super.getLocalPropertyValue(pos);
    }
    switch (pos - m_IndexOffset) {
    case 0:
      // Returns the raw field, possibly null; CellSAXOut uses this to decide whether to write a
      // weight.
      return m_Weight;
    }
    throw new IllegalArgumentException("No such property index " + pos +
        " in " + getClass());
  }

  @Override
  protected Object getDefaultPropertyValue(int pos)
  {
    if (pos < m_IndexOffset) {
      return super.getDefaultPropertyValue(pos);
    }
    // Cell.Weight has no default value of its own.
    return null;
  }

  /**
   * The names, and in the same order their type names; entry i here is property m_IndexOffset + i.
   */
  private static String m_PropertyNameStrings[] = {
      "Cell.Weight".intern(),
  };
  private static String m_PropertyTypeStrings[] = {
      "Integer",
  };

  // Property indices of this class follow those of RectHolder.
  static {
    // Runs at class initialization, so RectHolder's static count must be available by then. Errors
    // are logged instead of thrown, so class loading continues.
    try {
      m_IndexOffset = RectHolder.getStaticPropertyCount();
      int size = m_PropertyNameStrings.length;
      m_PropertyNames = new Name[size];
      m_PropertyTypes = new PropertyType[size];
      int i;
      for (i = 0; i < size; i++) {
        Cell.m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
        Cell.m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
      }
    } catch (Throwable e) {
      logError("Error in property initialization", e);
    }
  }

  public static int getIndexOffset()
  {
    return m_IndexOffset;
  }

  /**
   * Has no initializer, so the value assigned by the static block above is kept; an initializer
   * here would overwrite it.
   */
  private static int m_IndexOffset;

  /**
   * Filled by the static block and indexed relative to m_IndexOffset; like m_IndexOffset, it must
   * keep having no initializer.
   */
  private static Name m_PropertyNames[];

  private static PropertyType m_PropertyTypes[];

  /**
   * Null means no local weight is set.
   */
  protected Integer m_Weight;

  private Set<ChangeListener> m_ChangeListeners;

  public Cell deepCopy()
  {
    // The new cell starts with weight 100, but copyInto then overwrites it with this cell's
    // weight, null included.
    Cell e = new Cell();
    copyInto(e);
    return e;
  }

  protected void copyInto(Cell target)
  {
    super.copyInto(target);
    target.m_Weight = m_Weight;
  }

}
