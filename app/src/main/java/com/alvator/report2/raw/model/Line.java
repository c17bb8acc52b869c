/*
 * Models a line report element whose thirteen geometry and appearance properties are each kept as
 * a nullable local value. When a value is unset, it is resolved through a default chain: the
 * element's own style, an inheriting parent, the resource provider's default style and finally
 * DefaultStyle.current(). Property indices are laid out after the parent RawElement's, so every
 * index-based accessor compares against m_IndexOffset and either delegates to the superclass or
 * subtracts the offset to pick a local slot. Values arrive from XML through the SAX reader,
 * loaded() then converts version-0 geometry, and copyAttrs writes back only the locally set
 * properties.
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
 * The Line element class, as an IBean with attributes.
 */

public class Line extends RawElement
      implements IBean, PropertyImplementor
{
   /**
    * Format version of the stored coordinates; starts at VERSION, is set to 0 by the reader when
    * the attribute is absent, and returns to VERSION once loaded() has converted the old data.
    */
   private int m_Version = 1;
   public static final int VERSION = 1;

   /**
    * Written as the "divisor" attribute on every save and carried over by both copy methods; stays
    * 100 unless the reader supplies a value.
    */
   protected int m_Divisor = 100;

            /**
             * Local property values from here down; null means unset, so the getter falls back to
             * the default chain and copyAttrs omits the attribute.
             */
            protected String m_LineColor;

            protected Integer m_X1;

            protected Integer m_Y1;

            protected Integer m_X2;

            protected Integer m_Y2;

            protected Integer m_LineWidth;

            protected String m_LineStyle;

            protected String m_ArrowStyle1;

            protected Integer m_ArrowWidth1;

            protected String m_ArrowColor1;

            protected String m_ArrowStyle2;

            protected Integer m_ArrowWidth2;

            protected String m_ArrowColor2;

   /**
    * Local property names in index order; position i here, in m_PropertyTypeStrings, in the
    * setPropertyValue and getLocalPropertyValue switches and in each getter's default lookup must
    * all refer to the same property.
    */
   private static String[] m_PropertyNameStrings =
   {
      "Line.LineColor".intern(),
      "Line.X1".intern(),
      "Line.Y1".intern(),
      "Line.X2".intern(),
      "Line.Y2".intern(),
      "Line.LineWidth".intern(),
      "Line.LineStyle".intern(),
      "Line.ArrowStyle1".intern(),
      "Line.ArrowWidth1".intern(),
      "Line.ArrowColor1".intern(),
      "Line.ArrowStyle2".intern(),
      "Line.ArrowWidth2".intern(),
      "Line.ArrowColor2".intern()
   };

   /**
    * Type keys parallel to m_PropertyNameStrings, 13 entries in both; for example entry 5 pairs
    * "Line.LineWidth" with "Twip".
    */
   private static String[] m_PropertyTypeStrings =
   {
   "Colour", "Integer", "Integer", "Integer", "Integer", "Twip", "Choice.LineStyle", "Choice.ArrowEndStyle", "Twip", "Colour", "Choice.ArrowEndStyle", "Twip"
   ,"Colour"
   };

   /**
    * Number of properties owned by RawElement; local slot i has global index i + m_IndexOffset.
    */
   private static int m_IndexOffset;
   private static Name[] m_PropertyNames;
   private static PropertyType[] m_PropertyTypes;
   /**
    * Resolves names and types once per class load; any failure is logged instead of thrown, so
    * class loading still completes.
    */
   static
   {
      try
      {
         // The parent count fixes where this class's indices begin; if RawElement had 20
         // properties, LineColor would be index 20 and ArrowColor2 index 32.
         m_IndexOffset = RawElement.getStaticPropertyCount();
         int length = m_PropertyNameStrings.length;
         m_PropertyNames = new Name[length];
         m_PropertyTypes = new PropertyType[length];
         for (int i = 0; i < length; i++)
         {
            m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
            m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
         }
      }
      catch (Throwable e)
      {
         logError("Error in property initialization", e);
      }
   }

   /**
    * Reports the two inherited properties that do not apply to a line; they are the same names
    * getPropertyNames removes.
    */
   public static boolean isHidden(String a_Method)
   {
      if (BeanUtil.methodMatches(a_Method, "RawElement.Growable")) return true;
      if (BeanUtil.methodMatches(a_Method, "RawElement.Shrinkable")) return true;
      return false;
   }

   public String getTagName()
   {
      // Matches the default tag that LineSAX listens for.
      return "line";
   }

   public void loaded()
   {
      super.loaded();

      // Version 0 stored absolute end points; convert them to bounds plus relative ends
      if (m_Version == 0)
      {
         // Bounds are computed from the original absolute values before any setter changes them;
         // for (500,300)-(100,700) this gives left 100, top 300, width 400 and height 400.
         int left = Math.min(getX1(), getX2());
         int top = Math.min(getY1(), getY2());
         int deltaX = Math.abs(getX1() - getX2());
         int deltaY = Math.abs(getY1() - getY2());

         setLeft(left);
         setTop(top);
         setWidth(deltaX);
         setHeight(deltaY);

         // Each end becomes 0 or 100 depending on which edge of the new bounds it lies on, so the
         // example becomes X1 100, Y1 0, X2 0, Y2 100; each call reads only its own
         // still-unchanged coordinate, so the order of the four calls does not matter.
         setX1(getX1() == left ? 0 : 100);
         setY1(getY1() == top ? 0 : 100);
         setX2(getX2() == left ? 0 : 100);
         setY2(getY2() == top ? 0 : 100);

         // Marks the conversion done, so copyAttrs writes the current version and a later loaded()
         // call does not convert again.
         m_Version = VERSION;
      }
   }

   public void dispose()
   {
   }

   public void copyAttrs(Element a_Element)
   {
      a_Element.setAttribute("divisor", Integer.toString(m_Divisor));

            // Only locally set properties are written, so values that came from styles or defaults
            // are not persisted and are resolved again after reading.
            if (m_LineColor != null) a_Element.setAttribute("line-color", m_LineColor);

            if (m_X1 != null) a_Element.setAttribute("x1", m_X1.toString());

            if (m_Y1 != null) a_Element.setAttribute("y1", m_Y1.toString());

            if (m_X2 != null) a_Element.setAttribute("x2", m_X2.toString());

            if (m_Y2 != null) a_Element.setAttribute("y2", m_Y2.toString());

            if (m_LineWidth != null) a_Element.setAttribute("line-width", m_LineWidth.toString());

            if (m_LineStyle != null) a_Element.setAttribute("line-style", m_LineStyle);

            if (m_ArrowStyle1 != null) a_Element.setAttribute("arrow-style-1", m_ArrowStyle1);

            if (m_ArrowWidth1 != null) a_Element.setAttribute("arrow-width-1", m_ArrowWidth1.toString());

            if (m_ArrowColor1 != null) a_Element.setAttribute("arrow-color-1", m_ArrowColor1);

            if (m_ArrowStyle2 != null) a_Element.setAttribute("arrow-style-2", m_ArrowStyle2);

            if (m_ArrowWidth2 != null) a_Element.setAttribute("arrow-width-2", m_ArrowWidth2.toString());

            if (m_ArrowColor2 != null) a_Element.setAttribute("arrow-color-2", m_ArrowColor2);

      a_Element.setAttribute("version", String.valueOf(m_Version));
      super.copyAttrs(a_Element);
   }

   /**
    * Adds the divisor and version to the instance produced by RawElement.shallowCopy; the thirteen
    * local property fields are not assigned here.
    */
   public Object shallowCopy()
   throws InstantiationException, IllegalAccessException
   {
      Line clone = (Line)super.shallowCopy();
      clone.m_Divisor = m_Divisor;
      clone.m_Version = m_Version;
      return clone;
   }

   public void setVersion(int a_Version)
   {
      m_Version = a_Version;
   }

   public int getDivisor()
   {
      return m_Divisor;
   }

   public void setDivisor(int a_Divisor)
   {
      m_Divisor = a_Divisor;
   }

			/**
			 * Stores the resolved default of every unset property, inherited indices included, as
			 * a local value; afterwards this class's getters return the stored value instead of
			 * consulting styles, and integer slots pass through the clamping setters.
			 */
			public void cacheProperties()
			{
				int count = getPropertyCount();

				for (int index = 0; index < count; index++)
				{
					if (getLocalPropertyValue(index) == null)
					{
						setPropertyValue(index, getDefaultPropertyValue(index));
					}
				}
			}

          public String getLineColor()
          {

			 	 if (m_LineColor != null)
				 {
					return m_LineColor;
				 }
                // m_IndexOffset + 1 - 1 is the global index of local slot 0; each getter below
                // uses its slot position in m_PropertyNameStrings the same way.
                return (String)getDefaultPropertyValue(m_IndexOffset + 1 - 1);

          }

          public void setLineColor(String a_LineColor)
          {

			 m_LineColor = a_LineColor;

          }

          public int getX1()
          {

	     		// Falls back to the default chain when no local value is set; the Integer is
	     		// unboxed on return.
	     		Integer value = m_X1;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 2 - 1);
				 }
                return value;

          }

          public void setX1(int a_X1)
          {

	     		// Negative coordinates are clamped, so setX1(-5) stores 0.
	     		if (a_X1 < 0) a_X1 = 0;
				m_X1 = a_X1;

          }

          /**
           * Null clears the local value so getX1 falls back to the default chain; non-null
           * negatives are clamped to 0.
           */
          public void setX1(Integer a_X1)
          {

		     		if (a_X1 != null && a_X1.intValue() < 0) a_X1 = 0;
				m_X1 = a_X1;

          }

          public int getY1()
          {

	     		Integer value = m_Y1;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 3 - 1);
				 }
                return value;

          }

          public void setY1(int a_Y1)
          {

	     		if (a_Y1 < 0) a_Y1 = 0;
				m_Y1 = a_Y1;

          }

          public void setY1(Integer a_Y1)
          {

		     		if (a_Y1 != null && a_Y1.intValue() < 0) a_Y1 = 0;
				m_Y1 = a_Y1;

          }

          public int getX2()
          {

	     		Integer value = m_X2;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 4 - 1);
				 }
                return value;

          }

          public void setX2(int a_X2)
          {

	     		if (a_X2 < 0) a_X2 = 0;
				m_X2 = a_X2;

          }

          public void setX2(Integer a_X2)
          {

		     		if (a_X2 != null && a_X2.intValue() < 0) a_X2 = 0;
				m_X2 = a_X2;

          }

          public int getY2()
          {

	     		Integer value = m_Y2;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 5 - 1);
				 }
                return value;

          }

          public void setY2(int a_Y2)
          {

	     		if (a_Y2 < 0) a_Y2 = 0;
				m_Y2 = a_Y2;

          }

          public void setY2(Integer a_Y2)
          {

		     		if (a_Y2 != null && a_Y2.intValue() < 0) a_Y2 = 0;
				m_Y2 = a_Y2;

          }

          public int getLineWidth()
          {

	     		Integer value = m_LineWidth;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 6 - 1);
				 }
                return value;

          }

          /**
           * Widths below zero are clamped to 0, the same as coordinates.
           */
          public void setLineWidth(int a_LineWidth)
          {

	     		if (a_LineWidth < 0) a_LineWidth = 0;
				m_LineWidth = a_LineWidth;

          }

          public void setLineWidth(Integer a_LineWidth)
          {

		     		if (a_LineWidth != null && a_LineWidth.intValue() < 0) a_LineWidth = 0;
				m_LineWidth = a_LineWidth;

          }

          public String getLineStyle()
          {

			 	 if (m_LineStyle != null)
				 {
					return m_LineStyle;
				 }
                return (String)getDefaultPropertyValue(m_IndexOffset + 7 - 1);

          }

          public void setLineStyle(String a_LineStyle)
          {

			 m_LineStyle = a_LineStyle;

          }

          public String getArrowStyle1()
          {

			 	 if (m_ArrowStyle1 != null)
				 {
					return m_ArrowStyle1;
				 }
                return (String)getDefaultPropertyValue(m_IndexOffset + 8 - 1);

          }

          public void setArrowStyle1(String a_ArrowStyle1)
          {

			 m_ArrowStyle1 = a_ArrowStyle1;

          }

          public int getArrowWidth1()
          {

	     		Integer value = m_ArrowWidth1;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 9 - 1);
				 }
                return value;

          }

          public void setArrowWidth1(int a_ArrowWidth1)
          {

	     		if (a_ArrowWidth1 < 0) a_ArrowWidth1 = 0;
				m_ArrowWidth1 = a_ArrowWidth1;

          }

          public void setArrowWidth1(Integer a_ArrowWidth1)
          {

		     		if (a_ArrowWidth1 != null && a_ArrowWidth1.intValue() < 0) a_ArrowWidth1 = 0;
				m_ArrowWidth1 = a_ArrowWidth1;

          }

          public String getArrowColor1()
          {

			 	 if (m_ArrowColor1 != null)
				 {
					return m_ArrowColor1;
				 }
                return (String)getDefaultPropertyValue(m_IndexOffset + 10 - 1);

          }

          public void setArrowColor1(String a_ArrowColor1)
          {

			 m_ArrowColor1 = a_ArrowColor1;

          }

          public String getArrowStyle2()
          {

			 	 if (m_ArrowStyle2 != null)
				 {
					return m_ArrowStyle2;
				 }
                return (String)getDefaultPropertyValue(m_IndexOffset + 11 - 1);

          }

          public void setArrowStyle2(String a_ArrowStyle2)
          {

			 m_ArrowStyle2 = a_ArrowStyle2;

          }

          public int getArrowWidth2()
          {

	     		Integer value = m_ArrowWidth2;
			 	 if (value == null)
				 {
			value = (Integer)getDefaultPropertyValue(m_IndexOffset + 12 - 1);
				 }
                return value;

          }

          public void setArrowWidth2(int a_ArrowWidth2)
          {

	     		if (a_ArrowWidth2 < 0) a_ArrowWidth2 = 0;
				m_ArrowWidth2 = a_ArrowWidth2;

          }

          public void setArrowWidth2(Integer a_ArrowWidth2)
          {

		     		if (a_ArrowWidth2 != null && a_ArrowWidth2.intValue() < 0) a_ArrowWidth2 = 0;
				m_ArrowWidth2 = a_ArrowWidth2;

          }

          public String getArrowColor2()
          {

			 	 if (m_ArrowColor2 != null)
				 {
					return m_ArrowColor2;
				 }
                return (String)getDefaultPropertyValue(m_IndexOffset + 13 - 1);

          }

          public void setArrowColor2(String a_ArrowColor2)
          {

			 m_ArrowColor2 = a_ArrowColor2;

          }

   /**
    * Removal happens after the superclass has added its names, because otherwise the superclass
    * would put Growable and Shrinkable back.
    */
   public void getPropertyNames(Set<Name> a_Names)
   {
      a_Names.addAll(Arrays.asList(m_PropertyNames));
      super.getPropertyNames(a_Names);
      a_Names.remove(Name.apply("RawElement.Growable", ""));
      a_Names.remove(Name.apply("RawElement.Shrinkable", ""));
   }

   public int getPropertyCount()
   {
      // Inherited plus local properties, so with an offset of n the valid indices run from 0 to n
      // + 12.
      return getStaticPropertyCount();
   }

   public static int getStaticPropertyCount()
   {
      return m_IndexOffset + m_PropertyNameStrings.length;
   }

   public int getPropertyIndex(String a_Name)
   {
      // Local names are searched first and shifted by the offset; any other name is resolved by
      // RawElement.
      int index = BeanUtil.indexOf(a_Name, m_PropertyNameStrings);
      return (index >= 0 ? index + m_IndexOffset : super.getPropertyIndex(a_Name));
   }

   public Property getProperty(Name a_Name)
   {
      int index = BeanUtil.indexOf(a_Name.getName(), m_PropertyNameStrings);
      // For a local name, returns a Property bound to this element at the global index.
      return (index < 0
            ? super.getProperty(a_Name)
            : new Property(this, index + m_IndexOffset));
   }

   public Name getPropertyName(int a_Index)
   {
      // Indices below the offset belong to RawElement; the others index the local arrays after the
      // offset is subtracted.
      return (a_Index < m_IndexOffset ? super.getPropertyName(a_Index) : m_PropertyNames[a_Index - m_IndexOffset]);
   }

   public PropertyType getPropertyType(int a_Index)
   {
      return (a_Index < m_IndexOffset ? super.getPropertyType(a_Index) : m_PropertyTypes[a_Index - m_IndexOffset]);
   }

   public void setPropertyValue(int a_Index, Object a_Value)
   {
      // Integer slots go through the clamping setters while String slots are assigned directly; a
      // value of the wrong class fails its cast and is reported as IllegalArgumentException by the
      // catch below.
      if (a_Index < m_IndexOffset) super.setPropertyValue(a_Index, a_Value);
      else
      {
      try
      {
         a_Index -= m_IndexOffset;
         switch (a_Index)
         {

            case 0:


            					   m_LineColor = (String)a_Value;
            					   break;


            case 1:


            					   setX1((Integer)a_Value);
            					   break;


            case 2:


            					   setY1((Integer)a_Value);
            					   break;


            case 3:


            					   setX2((Integer)a_Value);
            					   break;


            case 4:


            					   setY2((Integer)a_Value);
            					   break;


            case 5:


            					   setLineWidth((Integer)a_Value);
            					   break;


            case 6:


            					   m_LineStyle = (String)a_Value;
            					   break;


            case 7:


            					   m_ArrowStyle1 = (String)a_Value;
            					   break;


            case 8:


            					   setArrowWidth1((Integer)a_Value);
            					   break;


            case 9:


            					   m_ArrowColor1 = (String)a_Value;
            					   break;


            case 10:


            					   m_ArrowStyle2 = (String)a_Value;
            					   break;


            case 11:


            					   setArrowWidth2((Integer)a_Value);
            					   break;


            case 12:


            					   m_ArrowColor2 = (String)a_Value;
            					   break;

            default:
               // Caught by the enclosing catch and rethrown with the value details added.
               throw new IllegalArgumentException("No such property index: " + a_Index + " in " + getClass());
         }
      }
      catch (Exception e)
      {
         // The value's class is reported only for a non-null value, and
         // a_Index is already the local (offset-removed) index.
         throw new IllegalArgumentException("Error setting " + a_Index + " with " + a_Value + "(" + (a_Value == null ? null : a_Value.getClass()) + ") : " + e);
      }
      }
   }

   public Object getPropertyValue(Name a_Name)
   {
      // Maps a local name to its global index and reads through the index-based getPropertyValue;
      // other names go to the superclass.
      int index = BeanUtil.indexOf(a_Name.getName(), m_PropertyNameStrings);
      return (index < 0
            ? super.getPropertyValue(a_Name)
            : getPropertyValue(m_IndexOffset + index));
   }

   public boolean isLocalPropertyValue(int a_Index)
   {
      // True only when the slot holds a locally set value, not a resolved default.
      return getLocalPropertyValue(a_Index) != null;
   }

   protected Object getLocalPropertyValue(int a_Index)
   {
      // Returns the raw field, which is null when unset; unlike the getters it never consults the
      // default chain.
      if (a_Index < m_IndexOffset) return super.getLocalPropertyValue(a_Index);
      else
      switch (a_Index - m_IndexOffset)
      {

            case 0:


            					   return m_LineColor;


            case 1:


            					   return m_X1;


            case 2:


            					   return m_Y1;


            case 3:


            					   return m_X2;


            case 4:


            					   return m_Y2;


            case 5:


            					   return m_LineWidth;


            case 6:


            					   return m_LineStyle;


            case 7:


            					   return m_ArrowStyle1;


            case 8:


            					   return m_ArrowWidth1;


            case 9:


            					   return m_ArrowColor1;


            case 10:


            					   return m_ArrowStyle2;


            case 11:


            					   return m_ArrowWidth2;


            case 12:


            					   return m_ArrowColor2;

         default:
            throw new IllegalArgumentException("No such property index " + a_Index + " in " + getClass());
      }
   }

			/**
			 * The first non-null value wins, in this order: the element's own style; then the
			 * parent styled element, but only if StyleManager marks the name as inherited; then
			 * the provider's style named by getDefaultStyle(); then DefaultStyle.current().
			 */
			protected Object getDefaultPropertyValue(int a_Index)
			{
				if (a_Index < m_IndexOffset) return super.getDefaultPropertyValue(a_Index);

				Object value = null;
				Name name = m_PropertyNames[a_Index - m_IndexOffset];
					if (m_Style != null) value = m_Style.getValue(name);


				if ((value == null) && StyleManager.isInherited(name))
				{
					IStyledElement parent = getParentStyledElement();
					if (parent != null)
					{
						value = parent.getPropertyValue(name);
					}
				}

				if (value == null)
				{
					IResourceProvider provider = getResourceProvider();

					if (provider != null)
					{
						// Skipped when there is no provider or when the provider has no style
						// under that name.
						IStyle style = provider.getStyle(getDefaultStyle());

						if (style != null)
						{
							value = style.getValue(name);
						}
					}
				}

				if (value == null)
					value = DefaultStyle.current().getValue(name);

				return value;
			}

   public static int getIndexOffset()
   {
      return m_IndexOffset;
   }

   /**
    * Copies local fields as they are, so unset properties stay unset in the copy and resolve
    * through its own default chain.
    */
   public Line deepCopy()
   {
      Line copy = new Line();
      copyInto(copy);
      return copy;
   }

   protected void copyInto(Line a_Copy)
   {
      // Parent state is copied first, then the divisor and the thirteen local fields.
      super.copyInto(a_Copy);

      a_Copy.m_Divisor = m_Divisor;

            a_Copy.m_LineColor = m_LineColor;

            a_Copy.m_X1 = m_X1;

            a_Copy.m_Y1 = m_Y1;

            a_Copy.m_X2 = m_X2;

            a_Copy.m_Y2 = m_Y2;

            a_Copy.m_LineWidth = m_LineWidth;

            a_Copy.m_LineStyle = m_LineStyle;

            a_Copy.m_ArrowStyle1 = m_ArrowStyle1;

            a_Copy.m_ArrowWidth1 = m_ArrowWidth1;

            a_Copy.m_ArrowColor1 = m_ArrowColor1;

            a_Copy.m_ArrowStyle2 = m_ArrowStyle2;

            a_Copy.m_ArrowWidth2 = m_ArrowWidth2;

            a_Copy.m_ArrowColor2 = m_ArrowColor2;

   }
}
