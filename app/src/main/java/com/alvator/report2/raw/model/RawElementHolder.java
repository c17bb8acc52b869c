/*
 * Holds ten optional layout and style properties for an element holder, such as background colour,
 * caption, page breaking, visibility, sizing and vertical alignment, on top of those that
 * BasicRawElementHolder manages. Every property has a global index: indices below m_IndexOffset
 * belong to the superclass, and index m_IndexOffset+k maps to position k in the static name and
 * type arrays and to case k in both switch statements. Each field stays null until set locally,
 * and getters then fall back to getDefaultPropertyValue, which tries the element's own style, an
 * inherited parent value, the resource provider's default style and finally
 * DefaultStyle.current(). copyAttrs and copyInto carry only the local values to an XML element or
 * to another holder.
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

/**
 * Common base class for anyone who wants to collect RawElements, like
 * rawTab, footer, etc.
 */
public abstract class RawElementHolder extends BasicRawElementHolder
   implements IBean, PropertyImplementor
{
   /**
    * Ignores styleType and returns false for every input.
    */
   public static boolean isHidden(String styleType)
   {
      return false;
   }

   public String getTagName()
   {
      return "element-holder";
   }

   public void loaded() {
      super.loaded();
   }

   public void dispose() {
   }

   /**
    * Writes only locally set values, so anything resolved from styles or parents is left out, and
    * the Boolean fields are written as "Yes" or "No", the same spelling
    * RawElementHolderSAX.initAttributes reads back; the superclass attributes are added last.
    */
   public void copyAttrs(Element element)
   {
      if (m_BackgroundColor != null) {
         element.setAttribute("background-color", m_BackgroundColor);
      }
      if (m_Caption != null) {
         element.setAttribute("caption", m_Caption);
      }
      if (m_ForceNewPage != null) {
         element.setAttribute("force-new-page", m_ForceNewPage);
      }
      if (m_KeepTogether != null) {
         element.setAttribute("keep-together", m_KeepTogether.booleanValue() ? "Yes" : "No");
      }
      if (m_Visible != null) {
         element.setAttribute("visible", m_Visible.booleanValue() ? "Yes" : "No");
      }
      if (m_Growable != null) {
         element.setAttribute("can-grow", m_Growable.booleanValue() ? "Yes" : "No");
      }
      if (m_Shrinkable != null) {
         element.setAttribute("can-shrink", m_Shrinkable.booleanValue() ? "Yes" : "No");
      }
      if (m_Height != null) {
         element.setAttribute("height", m_Height.toString());
      }
      if (m_PaddingBottom != null) {
         element.setAttribute("padding-bottom", m_PaddingBottom.toString());
      }
      if (m_VerticalAlign != null) {
         element.setAttribute("vertical-align", m_VerticalAlign);
      }
      super.copyAttrs(element);
   }

   public Object shallowCopy()
      throws InstantiationException, IllegalAccessException
   {
      // The cast checks at run time that the superclass copy is a RawElementHolder, throwing
      // ClassCastException otherwise.
      return (RawElementHolder) super.shallowCopy();
   }

   /**
    * Covers every index, the superclass's included, and stores the resolved default into each slot
    * that has no local value, so later reads skip the style lookup and the value now counts as
    * local; for example, an unset height that resolves to 300 becomes m_Height = 300 and is then
    * written out by copyAttrs and buildAttributes.
    */
   public void cacheProperties()
   {
      int pc = getPropertyCount();
      for (int i=0; i<pc; i++) {
         if (getLocalPropertyValue(i) == null) {
            setPropertyValue(i, getDefaultPropertyValue(i));
         }
      }
   }

   public String getBackgroundColor()
   {
      if (m_BackgroundColor != null)
         return m_BackgroundColor;
      // The index pattern m_IndexOffset+n-1 takes n as the 1-based position in
      // m_PropertyNameStrings, so n = 1 is slot 0, the background colour.
      return (String)getDefaultPropertyValue(m_IndexOffset+1-1);
   }
   public void setBackgroundColor(String newBackgroundColor)
   {
      m_BackgroundColor = newBackgroundColor;
   }

   public String getCaption()
   {
      if (m_Caption != null)
         return m_Caption;
      return (String)getDefaultPropertyValue(m_IndexOffset+2-1);
   }
   public void setCaption(String newCaption)
   {
      m_Caption = newCaption;
   }

   public String getForceNewPage()
   {
      if (m_ForceNewPage != null)
         return m_ForceNewPage;
      return (String)getDefaultPropertyValue(m_IndexOffset+3-1);
   }
   public void setForceNewPage(String newForceNewPage)
   {
      m_ForceNewPage = newForceNewPage;
   }

   /**
    * If neither the local field nor any default source supplies a value, val is still null and
    * booleanValue() throws NullPointerException; the other boolean and int getters behave the same
    * way.
    */
   public boolean isKeepTogether()
   {
      Boolean val = m_KeepTogether;
      if (val == null) {
         val = (Boolean)getDefaultPropertyValue(m_IndexOffset+4-1);
      }
      return val.booleanValue();
   }
   public void setKeepTogether(boolean newKeepTogether)
   {
      m_KeepTogether = newKeepTogether;
   }
   /**
    * Unlike the primitive overload, this one accepts null, which clears the local value so
    * isKeepTogether falls back to the defaults again.
    */
   public void setKeepTogether(Boolean newKeepTogether)
   {
      m_KeepTogether = newKeepTogether;
   }

   public boolean isVisible()
   {
      Boolean val = m_Visible;
      if (val == null) {
         val = (Boolean)getDefaultPropertyValue(m_IndexOffset+5-1);
      }
      return val.booleanValue();
   }
   public void setVisible(boolean newVisible)
   {
      m_Visible = newVisible;
   }
   public void setVisible(Boolean newVisible)
   {
      m_Visible = newVisible;
   }

   public boolean isGrowable()
   {
      Boolean val = m_Growable;
      if (val == null) {
         val = (Boolean)getDefaultPropertyValue(m_IndexOffset+6-1);
      }
      return val.booleanValue();
   }
   public void setGrowable(boolean newGrowable)
   {
      m_Growable = newGrowable;
   }
   public void setGrowable(Boolean newGrowable)
   {
      m_Growable = newGrowable;
   }

   public boolean isShrinkable()
   {
      Boolean val = m_Shrinkable;
      if (val == null) {
         val = (Boolean)getDefaultPropertyValue(m_IndexOffset+7-1);
      }
      return val.booleanValue();
   }
   public void setShrinkable(boolean newShrinkable)
   {
      m_Shrinkable = newShrinkable;
   }
   public void setShrinkable(Boolean newShrinkable)
   {
      m_Shrinkable = newShrinkable;
   }

   public int getHeight()
   {
      Integer val = m_Height;
      if (val == null) {
         val = (Integer)getDefaultPropertyValue(m_IndexOffset+8-1);
      }
      return val.intValue();
   }
   /**
    * Negative heights are clamped, so -5 is stored as 0.
    */
   public void setHeight(int newHeight)
   {
      if (newHeight < 0)
         newHeight = 0;
      m_Height = newHeight;
   }
   public void setHeight(Integer newHeight)
   {
      // A null argument passes through unchanged and clears the local height; only non-null
      // negatives are clamped to 0.
      if (newHeight != null && newHeight.intValue() < 0)
         newHeight = 0;
      m_Height = newHeight;
   }

   public int getPaddingBottom()
   {
      Integer val = m_PaddingBottom;
      if (val == null) {
         val = (Integer)getDefaultPropertyValue(m_IndexOffset+9-1);
      }
      return val.intValue();
   }
   public void setPaddingBottom(int newPaddingBottom)
   {
      if (newPaddingBottom < 0)
         newPaddingBottom = 0;
      m_PaddingBottom = newPaddingBottom;
   }
   public void setPaddingBottom(Integer newPaddingBottom)
   {
      if (newPaddingBottom != null && newPaddingBottom.intValue() < 0)
         newPaddingBottom = 0;
      m_PaddingBottom = newPaddingBottom;
   }

   public String getVerticalAlign()
   {
      if (m_VerticalAlign != null)
         return m_VerticalAlign;
      return (String)getDefaultPropertyValue(m_IndexOffset+10-1);
   }
   public void setVerticalAlign(String newVerticalAlign)
   {
      m_VerticalAlign = newVerticalAlign;
   }

   public void getPropertyNames(Set<Name> names)
   {
      // This class's names are added before the superclass's, and because the target is a Set,
      // duplicate names are kept once.
      names.addAll(Arrays.asList(m_PropertyNames));
      super.getPropertyNames(names);
   }
   public int getPropertyCount()
   {
      // Counts the superclass properties plus this class's ten; for example, with 12 superclass
      // properties the count is 22, and this class owns indices 12 to 21.
      return m_IndexOffset+m_PropertyNameStrings.length;
   }
   public static int getStaticPropertyCount()
   {
      return m_IndexOffset+m_PropertyNameStrings.length;
   }
   public int getPropertyIndex(String propertyName)
   {
      // Searches this class's names first and converts a hit to a global index; only names not
      // found here are passed to the superclass.
      int index = BeanUtil.indexOf(propertyName, m_PropertyNameStrings);
      if (index < 0)
         return super.getPropertyIndex(propertyName);
      return index+m_IndexOffset;
   }
   public Property getProperty(Name name)
   {
      int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
      if (index < 0)
         return super.getProperty(name);
      index += m_IndexOffset;
      // A new Property bound to this object and the global index is created on every call.
      return new Property(this, index);
   }
   public Name getPropertyName(int index)
   {
      if (index < m_IndexOffset)
         return super.getPropertyName(index);
      return m_PropertyNames[index-m_IndexOffset];
   }
   public PropertyType getPropertyType(int index)
   {
      if (index < m_IndexOffset)
         return super.getPropertyType(index);
      return m_PropertyTypes[index-m_IndexOffset];
   }
   /**
    * Casts each value to the field's type, so a value of the wrong type causes ClassCastException;
    * that exception, and the IllegalArgumentException from the default case, are caught and
    * rethrown as IllegalArgumentException, whose message shows the index after the offset has been
    * subtracted.
    */
   public void setPropertyValue(int index, Object value)
   {
      if (index < m_IndexOffset) {
         super.setPropertyValue(index, value);
      } else {
         try {
            index -= m_IndexOffset;
            switch(index) {
                case 0:
                    m_BackgroundColor = (String)value;
                   break;
                case 1:
                    m_Caption = (String)value;
                   break;
                case 2:
                    m_ForceNewPage = (String)value;
                   break;
                case 3:
                    m_KeepTogether = (Boolean)value;
                   break;
                case 4:
                    m_Visible = (Boolean)value;
                   break;
                case 5:
                    m_Growable = (Boolean)value;
                   break;
                case 6:
                    m_Shrinkable = (Boolean)value;
                   break;
                case 7:
                    // Height and bottom padding go through their setters so negative values are
                    // clamped; for example, setPropertyValue(m_IndexOffset+7, -10) stores 0.
                    setHeight((Integer)value);
                   break;
                case 8:
                    setPaddingBottom((Integer)value);
                   break;
                case 9:
                    m_VerticalAlign = (String)value;
                   break;
               default:
                  throw new IllegalArgumentException("No such property index: "+index+" in "+getClass());
            }
         } catch(Exception e) {
            throw new IllegalArgumentException("Error setting "+index+" with "+value+"("+(value == null ? null : value.getClass())+") : "+e);
         }
      }
   }
   public Object getPropertyValue(Name name)
   {
      int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
      if (index < 0)
         return super.getPropertyValue(name);
      // Turns the position found in this class's name list into a global index and delegates to
      // the index-based overload.
      return getPropertyValue(m_IndexOffset+index);
   }
   public boolean isLocalPropertyValue(int index)
   {
      // A value that comes only from a style, a parent or DefaultStyle does not count as local.
      return getLocalPropertyValue(index) != null;
   }
   /**
    * Returns the raw field with no fallback, so null means "not set here"; the case order must
    * match m_PropertyNameStrings and setPropertyValue.
    */
   protected Object getLocalPropertyValue(int index)
   {
      if (index < m_IndexOffset) {
         return super.getLocalPropertyValue(index);
      }
      switch(index-m_IndexOffset) {
          case 0:
             return m_BackgroundColor;
          case 1:
             return m_Caption;
          case 2:
             return m_ForceNewPage;
          case 3:
             return m_KeepTogether;
          case 4:
             return m_Visible;
          case 5:
             return m_Growable;
          case 6:
             return m_Shrinkable;
          case 7:
             return m_Height;
          case 8:
             return m_PaddingBottom;
          case 9:
             return m_VerticalAlign;
         default:
            throw new IllegalArgumentException("No such property index "+index+" in "+getClass());
      }
   }
   /**
    * Resolves a value in this order: the element's own style, then the parent's value when
    * StyleManager marks the property as inherited, then the resource provider's style named by
    * getDefaultStyle(), then DefaultStyle.current(). The result is null when every step finds
    * nothing.
    */
   protected Object getDefaultPropertyValue(int index)
   {
      if (index < m_IndexOffset)
         return super.getDefaultPropertyValue(index);
      Object value = null;
      Name propertyName = m_PropertyNames[index-m_IndexOffset];
      if (m_Style != null) {
         value = m_Style.getValue(propertyName);
      }
      if (value == null) {
         if (StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) {
               value = parent.getPropertyValue(propertyName);
            }
         }
      }
      if (value == null) {
         IResourceProvider resProvider = getResourceProvider();
         if (resProvider != null) {
            IStyle rpDefStyle = resProvider.getStyle(getDefaultStyle());
            if (rpDefStyle != null)
               value = rpDefStyle.getValue(propertyName);
         }
      }
      if (value == null) {
         value = DefaultStyle.current().getValue(propertyName);
      }
      return value;
   }
   // Property info arrays
   private static String[] m_PropertyNameStrings = {
      "Common.BackgroundColor".intern(),
      "RawElementHolder.Caption".intern(),
      "RawElementHolder.ForceNewPage".intern(),
      "Common.KeepTogether".intern(),
      "RawElement.Visible".intern(),
      "RawElement.Growable".intern(),
      "RawElement.Shrinkable".intern(),
      "Common.Height".intern(),
      "RawElementHolder.PaddingBottom".intern(),
      "RawElementHolder.VerticalAlign".intern(),
   };
   /**
    * Runs parallel to m_PropertyNameStrings: the same position gives the type name of the same
    * property, and the static initializer reads both arrays using the length of the names array.
    */
   private static String[] m_PropertyTypeStrings = {
      "Colour",
      "String",
      "Choice.ForcePageBreak",
      "Boolean",
      "Boolean",
      "Boolean",
      "Boolean",
      "Twip",
      "Twip",
      "Choice.VerticalAlignment",
   };
   // Offset of this class's properties after those of the superclass
   private static int m_IndexOffset;
   /**
    * Resolved from m_PropertyNameStrings in the static initializer and indexed by the property's
    * global index minus m_IndexOffset.
    */
   private static Name[] m_PropertyNames;
   private static PropertyType[] m_PropertyTypes;

   static {
      // Any failure is logged rather than thrown, which can leave the arrays null or partly filled
      // and m_IndexOffset at 0.
      try {

         // The superclass's static count is read first, so this class's indices start immediately
         // after the superclass's.
         m_IndexOffset = BasicRawElementHolder.getStaticPropertyCount();
         int len = m_PropertyNameStrings.length;
         m_PropertyNames = new Name[len];
         m_PropertyTypes = new PropertyType[len];
         for (int i=0; i<len; i++) {
            m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
            m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
         }
      } catch(Throwable e) {
        logError("Error in property initialization", e);
      }
   }

   public static int getIndexOffset()
   {
      return m_IndexOffset;
   }

   public abstract RawElementHolder deepCopy();

    protected String m_BackgroundColor;
    protected String m_Caption;
    protected String m_ForceNewPage;
    protected Boolean m_KeepTogether;
    protected Boolean m_Visible;
    protected Boolean m_Growable;
    protected Boolean m_Shrinkable;
    protected Integer m_Height;
    protected Integer m_PaddingBottom;
    protected String m_VerticalAlign;

    /**
     * Copies the superclass state first and then each local field; String, Boolean and Integer are
     * immutable, so the copy can share the same instances, and null fields stay null, which keeps
     * default resolution in the copy.
     */
    protected void copyInto(RawElementHolder copy)
    {
        super.copyInto(copy);
        copy.m_BackgroundColor = m_BackgroundColor;
        copy.m_Caption = m_Caption;
        copy.m_ForceNewPage = m_ForceNewPage;
        copy.m_KeepTogether = m_KeepTogether;
        copy.m_Visible = m_Visible;
        copy.m_Growable = m_Growable;
        copy.m_Shrinkable = m_Shrinkable;
        copy.m_Height = m_Height;
        copy.m_PaddingBottom = m_PaddingBottom;
        copy.m_VerticalAlign = m_VerticalAlign;
    }
}
