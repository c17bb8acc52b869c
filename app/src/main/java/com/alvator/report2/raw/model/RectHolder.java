/*
 * Abstract base bean that keeps a rectangle's left, top, width and height as nullable Integers,
 * placed on top of BasicRawElementHolder's numbered property scheme. Indices below m_IndexOffset
 * belong to the superclass. This level's four properties occupy m_IndexOffset to m_IndexOffset +
 * 3, in the order of m_PropertyNameStrings. Each getter returns the local value or falls back to
 * getDefaultPropertyValue: first the element's own style, then the parent's value for inherited
 * names, then the provider's default style, then DefaultStyle. Setters clamp negative values to
 * zero.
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

import java.util.Arrays;
import java.util.Set;

public abstract class RectHolder  
   extends BasicRawElementHolder implements IBean, PropertyImplementor 
{
   /**
    * A null field means no local value, so reads of that property fall back to the default chain.
    */
   protected Integer  m_Left;
   protected Integer  m_Top;
   protected Integer  m_Width;
   protected Integer  m_Height;
   
   /**
    * Returns false for every property name.
    */
   public static boolean isHidden(String propName) {
       return false;
   }

   /**
    * Constructor
    */
   public RectHolder()
   {
      super();
      // All four start at 0 rather than null, so a new instance has local values. Its getters
      // return 0 and not a style default until a setter is given null.
      m_Left = m_Top = m_Width = m_Height = 0;
   }
   
   public String getTagName()
   {
      return "rect-holder";
   }   

    public void loaded()
    {
        super.loaded();

    }


   public void dispose()
   {
   }


   public void copyAttrs(Element element)
   {
      if(m_Left != null) {
         element.setAttribute("left",          m_Left.toString());
      }

      if(m_Top != null) {
         element.setAttribute("top",           m_Top.toString());
      }

      if(m_Width != null) {
         element.setAttribute("width",         m_Width.toString());
      }

      if(m_Height != null) {
         element.setAttribute("height",        m_Height.toString());
      }
      super.copyAttrs(element);
   }


    public Object shallowCopy() 
        throws InstantiationException, IllegalAccessException
    {
        // The cast confirms that the superclass copy is a RectHolder.
        return (RectHolder)super.shallowCopy();
    }


   public void cacheProperties()
   {
      // The loop runs over every index, including superclass ones, and fills each empty local slot
      // with its resolved default. Afterwards isLocalPropertyValue is true wherever the default
      // chain produced a value.
      for (int i = 0, n = getPropertyCount(); i < n;  i++) 
      {
         if (getLocalPropertyValue(i) == null) 
         {
            setPropertyValue(i, getDefaultPropertyValue(i));
         }
      }
   }

   // Attribute: left
   // Class: Twip

   public int getLeft()
   {
      // "+ 1 - 1" leaves m_IndexOffset, which is the global index of left. Top, width and height
      // use offsets 2, 3 and 4 the same way.
      return (m_Left != null) ? m_Left.intValue() : ((Integer)getDefaultPropertyValue(m_IndexOffset + 1 - 1)).intValue();
   }

   public void setLeft(int left)
   {
      // Negative input is clamped, so setLeft(-30) stores 0.
      if(left < 0) {
         left = 0;
      }
      m_Left = Integer.valueOf(left);
   }

   public void setLeft(Integer left)
   {
      // Null is accepted and clears the local value, making getLeft fall back to the default
      // chain. Negative values are clamped to 0 as in the int overload.
      if(left != null) {
         if(left.intValue() < 0) {
            left = Integer.valueOf(0);
         }
      }
      m_Left = left;
   }

   // Attribute: top
   // Class: Twip


   public int getTop()
   {
      return (m_Top != null) ? m_Top.intValue() : ((Integer)getDefaultPropertyValue(m_IndexOffset + 2 - 1)).intValue();
   }

   public void setTop(int top)
   {
      if(top < 0) {
         top = 0;
      }

      m_Top = Integer.valueOf(top);
   }

   public void setTop(Integer top)
   {
      if(top != null) {
        if(top.intValue() < 0) {
          top = Integer.valueOf(0);
        }
      }
      m_Top = top;
   }

   // Attribute: width
   // Class: Twip


   public int getWidth()
   {
      return (m_Width != null) ? m_Width.intValue() : ((Integer)getDefaultPropertyValue(m_IndexOffset + 3 - 1)).intValue();
   }

   public void setWidth(int width)
   {
      if(width < 0) {
         width = 0;
      }

      m_Width = Integer.valueOf(width);
   }

   public void setWidth(Integer width)
   {
      if(width != null) {
         if(   width.intValue() < 0) {
            width = Integer.valueOf(0);
         }
      }
      m_Width = width;
   }

   // Attribute: height
   // Class: Twip


   public int getHeight()
   {
      return (m_Height != null) ? m_Height.intValue() : ((Integer)getDefaultPropertyValue(m_IndexOffset + 4 - 1)).intValue();
   }

   public void setHeight(int height)
   {
      if(height < 0) {
         height = 0;
      }

      m_Height = Integer.valueOf(height);
   }

   public void setHeight(Integer height)
   {
      if(height != null) {
         if(height.intValue() < 0) {
            height = Integer.valueOf(0);
         }
      }
      m_Height = height;
   }




   //
   // PropertyImplementor Interface
   //

   public void getPropertyNames(Set<Name> s)
   {
      // This level's names are added before those of the superclass.
      s.addAll(Arrays.asList(m_PropertyNames));
      super.getPropertyNames(s);
   }


   public int getPropertyCount()
   {
        // The total count is the superclass count plus four, and it equals one past the highest
        // index this level handles.
        return m_IndexOffset + m_PropertyNameStrings.length;
   }

    static public int getStaticPropertyCount()
    {
       return m_IndexOffset + m_PropertyNameStrings.length;
    }


   public int getPropertyIndex(String str)
   {
      // This level's names are searched first and the superclass is asked only on a miss. For
      // example, "Common.Top" is at position 1, so it maps to m_IndexOffset + 1.
      int i =  BeanUtil.indexOf(str, m_PropertyNameStrings);
      if(i < 0) return super.getPropertyIndex(str);
      return i + m_IndexOffset;
   }


   public Property getProperty(Name name)
   {
      int i =  BeanUtil.indexOf(name.getName(),m_PropertyNameStrings);
      if(i < 0) return super.getProperty(name);
      i += m_IndexOffset;
      // The returned Property refers to this object by its global index, not by a copy of the
      // value.
      return new Property(this,i);
   }




   public Name getPropertyName(int i)
   {
      if (i < m_IndexOffset) return super.getPropertyName(i);
      return m_PropertyNames[i - m_IndexOffset];
   }


   public PropertyType getPropertyType(int i)
   {
      if(i < m_IndexOffset) {
         return super.getPropertyType(i);
      }
      else {
         return m_PropertyTypes[i - m_IndexOffset];
      }
   }


   public void setPropertyValue(int i, Object value)
   {
      // Indices below the offset are passed down unchanged. Higher indices are shifted to 0 to 3
      // before the switch.
      if(i < m_IndexOffset) {
         super.setPropertyValue(i,value);
      }
      else {
         try {
            i -= m_IndexOffset;
            switch (i) {
               case 0:
                  // A value that is not an Integer throws ClassCastException here, which the catch
                  // below turns into an IllegalArgumentException.
                  setLeft((Integer)value);
                  break;
               case 1:
                  setTop((Integer)value);
                  break;
               case 2:
                  setWidth((Integer)value);
                  break;
               case 3:
                  setHeight((Integer)value);
                  break;
               default:
                  throw new IllegalArgumentException("No such property index: " + i + " in " + getClass());
            }
         }
         catch(Exception ex) {
            // Both a wrong value type and the unknown-index exception from the default case end
            // here. By this point i has already been shifted, so the message shows the relative
            // index.
            throw new IllegalArgumentException("Error setting "+i+" with "+value+"("+(value == null ? null : value.getClass())+") : "+ex);
         }
      }

   }


   public Object getPropertyValue(Name name)
   {
      int i =  BeanUtil.indexOf(name.getName(),m_PropertyNameStrings);

      if(i < 0) {
         return super.getPropertyValue(name);
      }
      return getPropertyValue(i + m_IndexOffset);
   }


   public boolean isLocalPropertyValue(int i)
   {
      // True only when a local value is stored; a default from a style does not count.
      return getLocalPropertyValue(i) != null;
   }


   /**
    * Unlike the getters, this never falls back to a default. RectHolderSAXOut depends on that to
    * write only values that were set explicitly.
    */
   protected Object getLocalPropertyValue(int i)
   {
      if (i < m_IndexOffset) return super.getLocalPropertyValue(i);
      switch (i - m_IndexOffset) {
         case 0:
            return m_Left;
         case 1:
            return m_Top;
         case 2:
            return m_Width;
         case 3:
            return m_Height;
         default:
            throw new IllegalArgumentException("No such property index " + i + " in " + getClass());
      }
   }


   protected Object getDefaultPropertyValue(int i)
   {
      if (i < m_IndexOffset) return  super.getDefaultPropertyValue(i);
      Object dv = null;
      Name name = m_PropertyNames[i - m_IndexOffset];
      // m_Style is the element's own style and is checked first.
      if (m_Style  != null) {
         dv = m_Style.getValue(name);
      }

      // A parent's value is consulted only for names that StyleManager marks as inherited; other
      // names skip straight to the provider's default style.
      if (dv == null && StyleManager.isInherited(name)) {
         IStyledElement parent = getParentStyledElement();
         if (parent != null) {
            dv = parent.getPropertyValue(name);
         }
      }

      if (dv == null) {
         IResourceProvider provider = getResourceProvider();
         if (provider != null) {
            // The provider looks up the style named by getDefaultStyle(). A missing provider or a
            // missing style simply passes over this step.
            IStyle style = provider.getStyle(getDefaultStyle());
            if (style != null) {
               dv = style.getValue(name);
            }
         }
      }

      if (dv == null) {
         // The process-wide DefaultStyle is the last resort, and its result is returned even if it
         // is null.
         dv = DefaultStyle.current().getValue(name);

      }

      return dv;

   }



   /**
    * The order of these names fixes the relative indices 0 to 3. It must match the switch cases in
    * setPropertyValue and getLocalPropertyValue, and the entries of m_PropertyTypeStrings.
    */
   static private String[] m_PropertyNameStrings = {
      "Common.Left".intern(),
      "Common.Top".intern(),
      "Common.Width".intern(),
      "Common.Height".intern()
   };

   /**
    * This array is parallel to m_PropertyNameStrings, one type per name at the same position.
    */
   static private String m_PropertyTypeStrings[] = {
      "Twip",
      "Twip",
      "Twip",
      "Twip"
   };

   private static int m_IndexOffset;
   private static Name[] m_PropertyNames;
   private static PropertyType[] m_PropertyTypes;


   static {
      try {
         // The offset equals the superclass property count, so this level's indices start right
         // after the last superclass index.
         m_IndexOffset = BasicRawElementHolder.getStaticPropertyCount();
         int len = m_PropertyNameStrings.length;
         m_PropertyNames = new Name[len];
         m_PropertyTypes = new PropertyType[len];
         for (int i = 0; i < len; i++) {
            m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
            m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
         }
      }
      catch (Throwable th) {
         // Errors are logged and not rethrown, so class loading continues even if the name or type
         // arrays are left incomplete.
         logError("Error in property initialization", th);
      }
   }

    /**
     * Get the first index in the properties that belongs to this level.
     * <p>
     * @return The first index in the properties that belongs to this level.
     */
    public static int getIndexOffset()
    {
        return m_IndexOffset;
    }

    //
    // Clone the object.
    //


    /**
     * Get a deep clone of the object. 
     */
    public abstract RectHolder deepCopy();


    /**
     * Used by all clones.
     * <p>
     * @param clone The object receiving the copied values
     */
    protected void copyInto(RectHolder clone)
    {
        super.copyInto(clone);
        // Integer is immutable, so sharing the same references between the original and the clone
        // is enough.
        clone.m_Left              = this.m_Left;
        clone.m_Top               = this.m_Top;
        clone.m_Width             = this.m_Width;
        clone.m_Height            = this.m_Height;
    }
}
