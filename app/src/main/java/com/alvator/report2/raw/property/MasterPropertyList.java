/*
 * Builds a registry of the standard report element properties, keyed by the string form of each
 * property's Name, with each entry holding a type, a default value and inherited and external
 * flags. The constructor stores the supplied type list and then fills the map through
 * initProperties, which looks up the "Choice.*" types in that list as it goes. The lookups for
 * type, default, inherited and contains all use the same key, name.getName(), and answer null or
 * false for unknown names. getValue turns a string into a typed value through the registered
 * type's toType. The public register method can add or replace entries after construction.
 */
package com.alvator.report2.raw.property;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.graphics.WritingMode;
import com.alvator.i18n.Name;
import com.alvator.property.IMasterPropertyList;
import com.alvator.property.PropertyData;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Format;
import com.alvator.report2.raw.model.Script;
import com.alvator.sax.BeanUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the reference implementation for the default properties.  It
 * registers a series of standard properties with their types and default
 * values.
 *
 */
public class MasterPropertyList
    implements IMasterPropertyList
{

   /**
    * Static logger shared by every instance; here it is used only by getValue to report names with
    * no registered type.
    */
   private static ElxLoggerJ log = ElxLoggerJ.getLogger(MasterPropertyList.class);

   /**
    * Create a new MasterPropertyList.
    *
    * @param types List of built-in and user defined property types.
    */
   public MasterPropertyList(IPropertyTypeList types){
      // typeList must be assigned before initProperties runs, because the registrations call
      // typeList.getPropertyType; swapping these two lines would fail with a NullPointerException.
      typeList = types;
      initProperties();
   }

   /**
    * Read-only view backed by the map, so entries added later through register show up in it; the
    * iteration order is whatever the HashMap gives.
    */
   public Collection<PropertyData> getPropertyData() {
      return Collections.unmodifiableCollection(propertyMap.values());
   }

   /**
    * Accessor method for getting the types for properties.
    * @param name Name of the property to get the type for.
    * @return PropertyType representing the type, or null if not registered
    */
   public PropertyType getPropertyType(Name name) {
      // The key is name.getName(), the same key that register uses, so two Name objects with equal
      // getName() find the same entry.
      PropertyData data = propertyMap.get(name.getName());
      if (data!=null) {
         return data.type;
      }
      return null;
   }

   public Object getDefaultValue(Name name) {
      // Answers null both for an unknown name and for a property registered with a null default,
      // such as Common.Locale, so callers that need to tell these apart should use contains.
      PropertyData data = propertyMap.get(name.getName());
      if (data!=null) {
         return data.defaultValue;
      }
      return null;
   }

   public boolean contains(Name propertyName) {
      // Tests only whether the key is present, so it is true even for a property whose default
      // value is null.
      return propertyMap.containsKey(propertyName.getName());
   }

   public boolean isInherited(Name propertyName) {
      // An unknown property is reported as not inherited, not as an error.
      PropertyData data = propertyMap.get(propertyName.getName());
      if (data!=null) {
         return data.inherited;
      }
      return false;
   }

   /**
    * Get a value for a property specified by a string.
    * @param name name of the property
    * @param value string representation of the value
    * @return the value of the property
    */
   public Object getValue(Name name, String value) {
      // For a registered name such as Common.Weight (INTEGER), the string is passed to that type's
      // toType. An unregistered name logs a warning and returns null, which callers see the same
      // way as a conversion that yields null.
      PropertyType propertyType = getPropertyType(name);
      if (propertyType==null) {
         log.warn(name.getName()+" does not have a registered type");
         return null;
      }
      return propertyType.toType(value);
   }

   public void register(Name name, PropertyType type, Object defaultValue, boolean inherited, boolean external) {
      // HashMap.put replaces any earlier entry with the same getName() key, so calling this after
      // construction overrides a built-in registration instead of adding a second one.
      propertyMap.put(name.getName(), new PropertyData(name, type, defaultValue,inherited, external));
   }

   private void register(String key, PropertyType type, Object defaultValue, boolean inherited) {
      // Shorthand for registrations that are not external: the dotted key string is turned into a
      // Name with BeanUtil.getName and external is passed as false.
      register(BeanUtil.getName(key), type, defaultValue, inherited, false);
   }

   private void register(String key, PropertyType type, Object defaultValue, boolean inherited, boolean external) {
      // Same conversion as the four-argument form, with the external flag passed through as given.
      register(BeanUtil.getName(key), type, defaultValue, inherited, external);
   }

   private void initProperties() {
      // Keys follow the "Element.Property" form. Types come from PropertyType constants, from
      // PropertyTypes, or from typeList lookups by "Choice.*" name, and whatever typeList returns
      // is stored as it is. A key that is repeated later in this method would silently replace the
      // earlier entry.
      register("Common.ImageResolution", PropertyType.INTEGER, Integer.valueOf(72), true, true);
      register("Common.KeepTogether", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Common.KeepWithNext", PropertyType.BOOLEAN, Boolean.FALSE, false);
      register("Common.ShowAsImage", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Common.Preview", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("Common.Weight", PropertyType.INTEGER, Integer.valueOf(100), true);
      // Choice-typed defaults are stored as strings naming the option, here "Left", not as
      // converted objects.
      register("Common.HorizontalAlignment", typeList.getPropertyType("Choice.HorizontalAlignment"), "Left", true);
      register("Common.VerticalAlignment", typeList.getPropertyType("Choice.VerticalAlignment"), "Top", true);
      // Colour defaults are strings; an empty string is used here, while other entries use named
      // colours such as "Black".
      register("Common.BackgroundColor", PropertyType.COLOUR, "", true);
      // The default is null, so getDefaultValue returns the same null for this key as for a name
      // that was never registered.
      register("Common.Locale", PropertyTypes.LOCALE, null, true, true);
      register("Common.URL", PropertyType.STRING, "", true);
      register("Common.URLDescription", PropertyType.STRING, "", true);
      register("Common.URLTarget", typeList.getPropertyType("Choice.URLTarget"), "", true);
      // TWIP defaults are stored as Integer objects, here zero.
      register("Common.Left", PropertyType.TWIP, Integer.valueOf(0), true);
      register("Common.Top", PropertyType.TWIP, Integer.valueOf(0), true);
      register("Common.Width", PropertyType.TWIP, Integer.valueOf(0), true);
      register("Common.Height", PropertyType.TWIP, Integer.valueOf(0), true);
      register("Barcode.Type", PropertyTypes.WIZARD, "Code128", false);
      register("Barcode.Category", PropertyTypes.WIZARD, "Code128-Category", false);
      register("Barcode.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(""), false);

      register("CallbackElement.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(), true);
      register("CallbackElement.Text", PropertyType.STRING, "", true);

      register("Chart.Type", PropertyType.STRING, "", false);
      register("Chart.URL", PropertyType.STRING, "", false);

      // The checkbox on and off images are set up as URL control sources that point at bundled
      // resource images before they are registered. Each property gets its own ControlSource
      // instance.
      ControlSource onImage = new ControlSource();
      onImage.setType("URL");
      onImage.setURL("resource:images/tick.gif");
      onImage.setURLType("Image");

      ControlSource offImage = new ControlSource();
      offImage.setType("URL");
      offImage.setURL("resource:images/box.gif");
      offImage.setURLType("Image");
      register("CheckBox.OnImage", PropertyTypes.CONTROL_SOURCE, onImage, true);
      register("CheckBox.OffImage", PropertyTypes.CONTROL_SOURCE, offImage, true);
      register("CheckBox.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(""), false);
      // Each script-typed property gets a new empty Script rather than one shared instance.
      register("Chunk.OnLayout", PropertyTypes.SCRIPT, new Script(), true);

      register("CubeHeader.BackgroundTopLeft", PropertyType.COLOUR, "", true);
      register("CubeHeader.BackgroundBottomRight", PropertyType.COLOUR, "", true);
      register("CubeHeader.Title", PropertyType.STRING, "All", true, true);

      register("CubeMeasure.ShowText", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("CubeMeasure.ShowIcon", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("CubeMeasure.TextAlignment", typeList.getPropertyType("Choice.HorizontalAlignment"), "Right", true);
      register("CubeMeasure.IconAlignment", typeList.getPropertyType("Choice.LeftRightAlignment"), "Right", true);
      register("CubeMeasure.WidthOverrideType", typeList.getPropertyType("Choice.WidthOverride"), "BestFit", true);
      register("CubeMeasure.WidthOverride", PropertyType.TWIP, Integer.valueOf(0), true);
      register("CubeRow.WidthOverrideType", typeList.getPropertyType("Choice.WidthOverride"), "BestFit", true);
      register("CubeRow.WidthOverride", PropertyType.TWIP, Integer.valueOf(0), true);

      register("CubeTable.Cache", PropertyType.STRING, "", true);
      register("CubeTable.DataRange", typeList.getPropertyType("Choice.DataRange"), "All", false);
      register("CubeTable.CollapseColumns", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("CubeTable.CollapseRows", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("CubeTable.KeepColumnTotals", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("CubeTable.KeepRowTotals", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("CubeTable.WidthGrowable", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.WidthShrinkable", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.GrowHPageCount", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.MergeHeaderBorders", PropertyType.BOOLEAN, Boolean.FALSE, true, true);
      register("CubeTable.ShowColumnHeaders", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.ShowRowHeaders", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.ShowColumnTotalsAfterDetails", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.ShowRowTotalsAfterDetails", PropertyType.BOOLEAN, Boolean.TRUE, true, true);
      register("CubeTable.RowTotalsTitle", PropertyType.STRING, "", false);
      register("CubeTable.RowTotals", PropertyType.STRING, "", false);
      register("CubeTable.ColumnTotalsTitle", PropertyType.STRING, "", false);
      register("CubeTable.ShowRowHeaderLabels", PropertyType.BOOLEAN, Boolean.FALSE, true, true);

      register("DataSource.Name", PropertyType.STRING, "", false);
      register("DataSource.DataSourceName", typeList.getPropertyType("Choice.DataSource"), "", false);
      register("DataSource.TestMode", PropertyType.BOOLEAN, Boolean.FALSE, false);

      register("Field.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(""), false);
      register("Field.HideDuplicates", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Field.Format", PropertyTypes.FORMAT, new Format(), false);
      register("Field.Orientation", PropertyType.INTEGER, Integer.valueOf(0), true);
      register("Field.LineHeight", PropertyType.STRING, "normal", true);
      register("Field.AutoWrap", PropertyType.BOOLEAN, Boolean.TRUE, true);
      register("Graph.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(""), false);
      register("Graph.SizeMode", typeList.getPropertyType("Choice.RectangleSize"), "Clip", true, true);
      register("Graph.GraphLayout", typeList.getPropertyType("Choice.GraphLayout"), "hierarchical", true, true);
      register("Grid.LineGridMode", PropertyType.STRING, "All", true, true);
      register("Grid.LineGridProgression", PropertyType.STRING, "Text-Height", true, true);
      register("Grid.AutoWrap", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Grid.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(""), false);
      register("Grid.WritingMode", typeList.getPropertyType("Choice.WritingMode"),
               WritingMode.LR_TB.getName(), true, true);
      register("Grid.GlyphOrientation", typeList.getPropertyType("Choice.Orientation"), "Auto",
               true, true);
      register("Grid.BoxBorderColor", PropertyType.COLOUR, "Black", true, true);
      register("Grid.BoxBorderSide", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Grid.BoxBorderTop", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Grid.BoxBorderBottom", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Grid.BoxBorderHeight", PropertyType.INTEGER, Integer.valueOf(100), true);
      register("Grid.CharacterOffsetX", PropertyType.TWIP, Integer.valueOf(0), true);
      register("Grid.CharacterOffsetY", PropertyType.TWIP, Integer.valueOf(0), true);


      register("Group.Field", typeList.getPropertyType("Choice.DataField"), "", false);
      register("Group.SortOrder", typeList.getPropertyType("Choice.Sort"), "None", false);
      register("Group.GroupHeaderVisible", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("Group.GroupFooterVisible", PropertyType.BOOLEAN, Boolean.TRUE, false);
      register("Group.GroupOn", typeList.getPropertyType("Choice.GroupOn"), "None", false);
      register("Group.GroupData", PropertyType.STRING, "", false);
      register("GroupHeader.RepeatSection", PropertyType.BOOLEAN, Boolean.FALSE, false);

      ControlSource ctl = new ControlSource();
      ctl.setType("URL");
      ctl.setURL("resource:images/image.gif");
      ctl.setURLType("Image");

      register("Image.ControlSource", PropertyTypes.CONTROL_SOURCE,
               ctl, true);
      register("Image.SizeMode", typeList.getPropertyType("Choice.RectangleSize"), "Clip", true, true);
      register("Image.PictureAlignment", typeList.getPropertyType("Choice.RectangleAlignment"),
               "Top Left", true,true);

      register("Line.X1", PropertyType.TWIP,  Integer.valueOf(0), false);
      register("Line.Y1", PropertyType.TWIP,  Integer.valueOf(0), false);
      register("Line.X2", PropertyType.TWIP,  Integer.valueOf(40), false);
      register("Line.Y2", PropertyType.TWIP, Integer.valueOf(40), false);
      register("Line.LineWidth", PropertyType.TWIP, Integer.valueOf(20), true);
      register("Line.ArrowWidth1", PropertyType.TWIP, Integer.valueOf(200), true);
      register("Line.ArrowWidth2", PropertyType.TWIP, Integer.valueOf(200), true);
      register("Line.LineColor", PropertyType.COLOUR, "Black", true, true);
      register("Line.LineStyle", PropertyType.STRING, "Solid", true, true);
      register("Line.ArrowStyle1", PropertyType.STRING, "None", true, true);
      register("Line.ArrowStyle2", PropertyType.STRING, "None", true, true);
      register("Line.ArrowColor1", PropertyType.STRING, "Black", true, true);
      register("Line.ArrowColor2", PropertyType.STRING, "Black", true, true);

      register("MapElement.MapFile", PropertyTypes.WIZARD, "", false);
      // Passing false for external explicitly gives the same result as the four-argument form used
      // on the line above.
      register("MapElement.DataKey", PropertyTypes.WIZARD, "", false, false);
      register("MapElement.DataColumn", PropertyTypes.WIZARD, "", false, false);

      register("PageBreak.Position", PropertyType.TWIP, Integer.valueOf(0), false);
      register("PageBreak.ResetPageCount", PropertyType.BOOLEAN, Boolean.FALSE, true);

      register("PageSetup.Name", PropertyType.STRING, "", false);

      register("Rectangle.BorderLeft", PropertyType.BOOLEAN, Boolean.TRUE, true);
      register("Rectangle.BorderRight", PropertyType.BOOLEAN, Boolean.TRUE, true);
      register("Rectangle.BorderTop", PropertyType.BOOLEAN, Boolean.TRUE, true);
      register("Rectangle.BorderBottom", PropertyType.BOOLEAN, Boolean.TRUE, true);
      register("Rectangle.BorderRadius", PropertyType.TWIP, Integer.valueOf(0), true);

      register("Section.KeepBlankPages", PropertyType.BOOLEAN, Boolean.FALSE, false);
      register("Section.Name", PropertyType.STRING, "", false);

      register("SectionInvocation.ReportName", PropertyType.STRING, "", false);
      register("SectionInvocation.SectionName", PropertyType.STRING, "", false);
      register("SectionInvocation.DataSourceName", PropertyType.STRING, "", false);
      register("SectionInvocation.Enabled", PropertyType.BOOLEAN, Boolean.TRUE, false);

      register("SubReport.ReportName", PropertyTypes.WIZARD, "", false);
      register("SubReport.SectionName", PropertyTypes.WIZARD, "", false);
      register("SubReport.DataSourceName", PropertyTypes.WIZARD, "", false);


      register("SVG.Dynamic", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("SVG.Location", PropertyType.STRING, "", false);
      register("Table.HeaderHeight", PropertyType.TWIP, Integer.valueOf(400), true);
      register("Table.FooterHeight", PropertyType.TWIP, Integer.valueOf(400), true);
      register("Table.ShowEmptyTable", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("Table.Cache", PropertyType.STRING, "", true);
      register("TextElement.FirstLineIndent", PropertyType.TWIP, Integer.valueOf(0), true, true);
      register("TextElement.FontName", PropertyType.STRING, "Serif", true, true);
      register("TextElement.FontColor", PropertyType.COLOUR, "Black", true, true);
      // The font size default is the Integer 240 under the POINT type; other lengths in this list
      // use TWIP.
      register("TextElement.FontSize", PropertyType.POINT, Integer.valueOf(240), true, true);
      register("TextElement.FontBold", PropertyType.BOOLEAN, Boolean.FALSE, true, true);
      register("TextElement.FontItalic", PropertyType.BOOLEAN, Boolean.FALSE, true, true);
      register("TextElement.FontUnderline", PropertyType.BOOLEAN, Boolean.FALSE, true, true);
      register("TextElement.FontStrikethrough", PropertyType.BOOLEAN, Boolean.FALSE, true, true);
      register("TextElement.TextAlign", typeList.getPropertyType("Choice.TextAlignment"),
               "Left", true, true);

      register("RawElement.BorderStyle", typeList.getPropertyType("Choice.BorderStyle"), "None", true);
      register("RawElement.BorderColor", PropertyType.COLOUR, "Black", true);
      register("RawElement.BorderWidth", PropertyType.TWIP, Integer.valueOf(20), true);
      register("RawElement.Name", PropertyType.STRING, "", false);
      register("RawElement.PaddingLeft", PropertyType.TWIP, Integer.valueOf(0), true);
      register("RawElement.PaddingTop", PropertyType.TWIP, Integer.valueOf(0), true);
      register("RawElement.PaddingRight", PropertyType.TWIP, Integer.valueOf(0), true);
      register("RawElement.PaddingBottom", PropertyType.TWIP, Integer.valueOf(0), true);
      register("RawElement.Growable", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("RawElement.Shrinkable", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("RawElement.Visible", PropertyType.BOOLEAN, Boolean.TRUE, true);

      register("RawElementHolder.Caption", PropertyType.STRING, "", false);
      register("RawElementHolder.ForceNewPage",
               typeList.getPropertyType("Choice.ForcePageBreak"), "None", true);
      register("RawElementHolder.NewRowOrCol", PropertyType.STRING, "None", true);
      // This key is separate from RawElement.PaddingBottom, so both entries exist side by side,
      // one as INTEGER and one as TWIP.
      register("RawElementHolder.PaddingBottom", PropertyType.INTEGER, Integer.valueOf(0), true);
      register("RawElementHolder.VerticalAlign", PropertyType.STRING, "Top", true);

      register("RawModelElement.Fill", PropertyType.BOOLEAN, Boolean.FALSE, true);
      register("RawModelElement.LockHandles", PropertyType.BOOLEAN, Boolean.FALSE, true);

      register("RawModelElement.RenderIf", PropertyTypes.SCRIPT, new Script(), true);
      register("RawModelElement.OnRenderBegin", PropertyTypes.SCRIPT, new Script(), true);
      register("RawModelElement.OnRenderEnd", PropertyTypes.SCRIPT, new Script(), true);

      register("RTF.ControlSource", PropertyTypes.CONTROL_SOURCE, new ControlSource(""), false);

      register("StyledElement.StyleName", typeList.getPropertyType("Choice.Style"), "", false);
      // A new instance is required here; changing the existing ctl would also change the
      // Image.ControlSource default registered above.
      ctl = new ControlSource();
      ctl.setType("Literal");
      register("TOCElementHolder.ControlSource", PropertyTypes.CONTROL_SOURCE, ctl, false);
      register("TOCElementHolder.TableOfContents", PropertyType.BOOLEAN, Boolean.FALSE, false);

      // Registered apart from the other Table entries, but the key is unique, so the order of
      // registration does not matter.
      register("Table.DataRange", typeList.getPropertyType("Choice.DataRange"), "All", false);
   }

   /**
    * Read only while initProperties runs; it is not used after construction.
    */
   private IPropertyTypeList typeList;
   /**
    * Keyed by Name.getName() strings; the initial capacity of 201 sizes the map for the built-in
    * set.
    */
   private Map<String, PropertyData> propertyMap = new HashMap<String, PropertyData>(201);
}
