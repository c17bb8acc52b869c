/*
 * Abstract report model element that holds an ordered list of child cells and adds three
 * properties on top of those of its rect-holder superclass: name, visible and keep-together.
 * Properties are addressed by integer index. Indexes below the offset taken from the superclass's
 * static count are passed to the superclass, and the next three map to local fields that stay null
 * until set. A null field makes the getters fall back to a chain of styles: own style, then parent
 * for inherited names, then the resource provider's default style, then the current global
 * default. The add and remove methods set or clear each cell's parent, and loaded and dispose are
 * passed down to every cell.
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

public abstract class Box
   extends RectHolder
   implements IBean, PropertyImplementor, IRawElementHolder, ISplittableElement
{
   public Box ()
   {
      super ();
   }

   public String getTagName ()
   {
      return ("box");
   }

   /**
    * The superclass finishes loading first, then each cell is notified in list order.
    */
   public void loaded ()
   {
      super.loaded ();

      Iterator<Cell> cellIterator = getCellIterator ();
      while (cellIterator.hasNext ())
      {
         Cell cell = cellIterator.next ();
         cell.loaded ();
      }
   }

   /**
    * The null check lets dispose run more than once. Afterwards the cell list is null, so the cell
    * methods must not be used on a disposed box.
    */
   public void dispose ()
   {
      if (m_Cell != null)
      {
         Iterator<Cell> cellIterator = getCellIterator ();
         while (cellIterator.hasNext ())
         {
            Cell cell = cellIterator.next ();
            cell.dispose ();
         }
      }

      m_Cell = null;
   }

   /**
    * Only fields that were set are written, so defaults resolved from styles never appear as
    * attributes. Booleans use the same "Yes"/"No" spelling that BoxSAX reads back.
    */
   public void copyAttrs (Element elem)
   {
      if (m_Name != null)
      {
         elem.setAttribute ("name", m_Name);
      }

      if (m_Visible != null)
      {
         elem.setAttribute ("visible", (m_Visible.booleanValue () ? "Yes" : "No"));
      }

      if (m_KeepTogether != null)
      {
         elem.setAttribute ("Keep_Together", (m_KeepTogether.booleanValue () ? "Yes" : "No"));
      }

      super.copyAttrs (elem);
   }

   /**
    * The copy gets a fresh list, so the two boxes never share cells. Each cell is deep-copied and
    * added through addCell so its parent is the copy, not this box. This needs a non-null cell
    * list, so it must not run on a disposed box.
    */
   protected void copyInto (Box c)
   {
      super.copyInto (c);
      c.m_Name = m_Name;
      c.m_Visible = m_Visible;
      c.m_KeepTogether = m_KeepTogether;
      c.m_Cell = new ArrayList<Cell>();
      Iterator<Cell> iter = m_Cell.iterator ();
      while (iter.hasNext ())
      {
         Cell obj = iter.next ();
         c.addCell (obj.deepCopy ());
      }
   }

   public abstract Box deepCopy ();

   public Object shallowCopy ()
   throws InstantiationException, IllegalAccessException
   {
      // The cast throws ClassCastException if the superclass copy is not a Box.
      return ((Box) super.shallowCopy ());
   }

   public int getRawElementCount ()
   {
      return getCellCount ();
   }

   public RawModelElement getRawElement (int idx)
   {
      return getCell (idx);
   }

   public Iterator getRawElementIterator ()
   {
      return getCellIterator ();
   }

   public List getRawElementList ()
   {
      return getCellList ();
   }

   /**
    * Anything other than a Cell gives -1, the same not-found value that List.indexOf uses for a
    * Cell absent from the list.
    */
   public int indexOfRawElement (RawModelElement elem)
   {
      if (elem instanceof Cell)
      {
         return (indexOfCell ((Cell)elem));
      }
      else
      {
         return (- 1);
      }
   }

   public boolean isGrowable ()
   {
      return true;
   }

   public boolean isShrinkable ()
   {
      return true;
   }

   //////////////////////////////////////////////////////////
   // Cell
   public void addCell (Cell obj)
   {
      m_Cell.add (obj);
      obj.setParent (this);
   }

   public void addCell (int idx, Cell obj)
   {
      m_Cell.add (idx, obj);
      obj.setParent (this);
   }

   /**
    * The whole collection is appended first, then each cell is given this box as parent.
    */
   public void addAllCells (Collection<Cell> objs)
   {
      m_Cell.addAll (objs);
      Iterator iter = objs.iterator ();
      while (iter.hasNext ())
      {
         Cell obj = (Cell)iter.next ();
         obj.setParent (this);
      }
   }

   public int indexOfCell (Cell obj)
   {
      return (m_Cell.indexOf (obj));
   }

   public void removeCell (Cell obj)
   {
      m_Cell.remove (obj);
      obj.setParent (null);
   }

   public void removeAllCells (Collection objs)
   {
      m_Cell.removeAll (objs);
      Iterator iter = objs.iterator ();
      while (iter.hasNext ())
      {
         Cell obj = (Cell)iter.next ();
         obj.setParent (null);
      }
   }

   /**
    * Parents are cleared while the cells are still in the list; clearing the list first would
    * leave nothing to iterate.
    */
   public void removeAllCells ()
   {
      Iterator iter = m_Cell.iterator ();
      while (iter.hasNext ())
      {
         Cell obj = (Cell)iter.next ();
         obj.setParent (null);
      }

      m_Cell.clear ();
   }

   public Cell getCell (int idx)
   {
      return m_Cell.get (idx);
   }

   public int getCellCount ()
   {
      return m_Cell.size ();
   }

   public Iterator<Cell> getCellIterator ()
   {
      return (m_Cell.iterator ());
   }

   /**
    * The live list is returned, so adding or removing through it bypasses the setParent calls made
    * by the cell methods.
    */
   public List<Cell> getCellList ()
   {
      return (m_Cell);
   }

   /**
    * The given list is adopted as-is; parents of its cells are not updated.
    */
   public void setCellList (List<Cell> elems)
   {
      m_Cell = elems;
   }

   protected List<Cell> m_Cell = new ArrayList<Cell>();

   protected String m_Name;

   protected Boolean m_Visible;

   protected Boolean m_KeepTogether;

   /**
    * The loop covers every index, including the superclass range, and stores each resolved default
    * as a local value. For this class's three properties, later getters then return the stored
    * value instead of re-resolving it through styles and parents.
    */
   public void cacheProperties ()
   {
      // Ensure the values of all properties.
      int count = getPropertyCount ();
      for (int i = 0 ; i < count ; i ++)
      {
         if (getLocalPropertyValue (i) == null)
         {
            setPropertyValue (i, getDefaultPropertyValue (i));
         }
      }
   }

   public static boolean isHidden (String name)
   {
      return (false);
   }

   /**
    * m_IndexOffset + 1 - 1 is the offset itself, which is the name slot, the first local property.
    */
   public String getName ()
   {
      if (m_Name != null)
      {
         return (m_Name);
      }
      else
      {
         return ((String) getDefaultPropertyValue (m_IndexOffset + 1 - 1));
      }
   }

   public void setName (String value)
   {
      m_Name = value;
   }

   /**
    * The default lookup is offset + 1, the visible slot. If no style level supplies a value,
    * unboxing the null result throws NullPointerException.
    */
   public boolean isVisible ()
   {
      Boolean result = m_Visible;
      if (result == null)
      {
         result = (Boolean) getDefaultPropertyValue (m_IndexOffset + 2 - 1);
      }
      return ((boolean)result);
   }

   public void setVisible (boolean value)
   {
      m_Visible = (value);
   }

   public void setVisible (Boolean value)
   {
      m_Visible = value;
   }

   /**
    * The default lookup is offset + 2, the keep-together slot, and unboxing behaves as in
    * isVisible.
    */
   public boolean isKeepTogether ()
   {
      Boolean result = m_KeepTogether;
      if (result == null)
      {
         result = (Boolean) getDefaultPropertyValue (m_IndexOffset + 3 - 1);
      }
      return ((boolean)result);
   }

   public void setKeepTogether (boolean value)
   {
      m_KeepTogether = (value);
   }

   public void setKeepTogether (Boolean value)
   {
      m_KeepTogether = value;
   }

   /**
    * Own names are added first, then the superclass adds its own into the same set.
    */
   public void getPropertyNames (Set<Name> result)
   {
      result.addAll (Arrays.asList (m_PropertyNames));
      super.getPropertyNames (result);
   }

   /**
    * If the superclass has N properties, the count is N + 3, and indexes N, N+1 and N+2 are this
    * class's properties.
    */
   public int getPropertyCount ()
   {
      return m_IndexOffset + m_PropertyNameStrings.length;
   }

   public static int getStaticPropertyCount ()
   {
      return m_IndexOffset + m_PropertyNameStrings.length;
   }

   /**
    * "RawElement.Visible" is at position 1 in the name array, so it maps to offset + 1. Names not
    * in the array are resolved by the superclass.
    */
   public int getPropertyIndex (String name)
   {
      int index = BeanUtil.indexOf (name, m_PropertyNameStrings);
      if (index < 0)
      {
         return (super.getPropertyIndex (name));
      }
      else
      {
         return (index + m_IndexOffset);
      }
   }

   public Property getProperty (Name name)
   {
      int index = BeanUtil.indexOf (name.getName (), m_PropertyNameStrings);
      if (index < 0)
      {
         return (super.getProperty (name));
      }
      else
      {
         index += m_IndexOffset;
         return (new Property (this, index));
      }
   }

   public Name getPropertyName (int idx)
   {
      if (idx < m_IndexOffset)
      {
         return (super.getPropertyName (idx));
      }
      else
      {
         return (m_PropertyNames [idx - m_IndexOffset]);
      }
   }

   public PropertyType getPropertyType (int idx)
   {
      if (idx < m_IndexOffset)
      {
         return (super.getPropertyType (idx));
      }
      else
      {
         return (m_PropertyTypes [idx - m_IndexOffset]);
      }
   }

   /**
    * A value of the wrong type fails the cast. That exception, and the out-of-range one from the
    * default case, are rethrown as IllegalArgumentException, and the message shows the local index
    * because idx has already been reduced.
    */
   public void setPropertyValue (int idx, Object value)
   {
      if (idx < m_IndexOffset)
      {
         super.setPropertyValue (idx, value);
      }
      else
      {
         try
         {
            idx -= m_IndexOffset;
            switch (idx)
            {
               case 0:
                  m_Name = (String) value;
                  break;
               case 1:
                  m_Visible = (Boolean) value;
                  break;
               case 2:
                  m_KeepTogether = (Boolean) value;
                  break;
               default:
                  throw (new IllegalArgumentException ("No such property index: " + idx + " in " + getClass ()));
            }
         }
         catch (Exception ex)
         {
            throw (new IllegalArgumentException ("Error setting " + idx + " with " + value + "(" + value.getClass () + ") : " + ex));
         }
      }
   }

   /**
    * Own names are turned into an absolute index by adding the offset and read through the
    * index-based getter. Other names go to the superclass.
    */
   public Object getPropertyValue (Name name)
   {
      int index = BeanUtil.indexOf (name.getName (), m_PropertyNameStrings);
      if (index < 0)
      {
         return (super.getPropertyValue (name));
      }
      else
      {
         return (getPropertyValue (m_IndexOffset + index));
      }
   }

   public boolean isLocalPropertyValue (int idx)
   {
      return (getLocalPropertyValue (idx) != null);
   }

   /**
    * A null result means the property was never set on this box; isLocalPropertyValue and
    * cacheProperties rely on that.
    */
   protected Object getLocalPropertyValue (int idx)
   {
      if (idx < m_IndexOffset)
      {
         return (super.getLocalPropertyValue (idx));
      }
      switch (idx - m_IndexOffset)
      {
         case 0:
            return (m_Name);
         case 1:
            return (m_Visible);
         case 2:
            return (m_KeepTogether);
         default:
            throw (new IllegalArgumentException ("No such property index " + idx + " in " + getClass ()));
      }
   }

   /**
    * The fallback order is this element's style, then the parent (only for names StyleManager
    * marks as inherited), then the resource provider's style named by getDefaultStyle, then
    * DefaultStyle.current(). For example, visible with no own style and no inheritance is taken
    * from the provider's default style, or else from the global default. The first non-null value
    * wins.
    */
   protected Object getDefaultPropertyValue (int idx)
   {
      if (idx < m_IndexOffset)
      {
         return (super.getDefaultPropertyValue (idx));
      }
      Object result = null;
      Name name = m_PropertyNames [idx - m_IndexOffset];
      if (m_Style != null)
      {
         result = m_Style.getValue (name);
      }
      if ((result == null) && (StyleManager.isInherited (name)))
      {
         IStyledElement parent = getParentStyledElement ();
         if (parent != null)
         {
            result = parent.getPropertyValue (name);
         }
      }
      if (result == null)
      {
         IResourceProvider resourceProvider = getResourceProvider ();
         if (resourceProvider != null)
         {
            IStyle style = resourceProvider.getStyle (getDefaultStyle ());
            if (style != null)
            {
               result = style.getValue (name);
            }
         }
      }
      if (result == null)
      {
         result = DefaultStyle.current ().getValue (name);
      }
      return (result);
   }

   /**
    * Position i in this array is property index offset + i. It must match the switch cases and the
    * +1/+2/+3 slots used by the getters and by BoxSAXOut, and it runs parallel to the type array
    * below.
    */
   private static String[] m_PropertyNameStrings = new String []{ "RawElement.Name".intern (), "RawElement.Visible".intern (), "Common.KeepTogether".intern () };
   private static String[] m_PropertyTypeStrings = new String []{ "String", "Boolean", "Boolean" };

   /**
    * Set at class initialisation to RectHolder's static property count, so this class's indexes
    * follow straight after the superclass's.
    */
   private static int m_IndexOffset;

   private static Name[] m_PropertyNames;
   private static PropertyType[] m_PropertyTypes;

   /**
    * Errors are logged and not rethrown, so a failure here leaves the name and type arrays unset
    * or partly filled, and later lookups through them will fail.
    */
   static
   {
      try
      {
         m_IndexOffset = RectHolder.getStaticPropertyCount ();
         int count = m_PropertyNameStrings.length;

         m_PropertyNames = new Name [count];
         m_PropertyTypes = new PropertyType [count];

         for (int i = 0 ; i < count ; i ++)
         {
            m_PropertyNames [i] = BeanUtil.getName (m_PropertyNameStrings [i]);
            m_PropertyTypes [i] = BeanUtil.getType (m_PropertyTypeStrings [i]);
         }
      }
      catch (Throwable ex)
      {
         logError ("Error in property initialization", ex);
      }
   }

   /**
    * BoxSAXOut uses this to address the three local slots without holding a Box index table of its
    * own.
    */
   public static int getIndexOffset ()
   {
      return (m_IndexOffset);
   }
}
