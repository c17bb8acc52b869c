/*
 * Exposes one StyleItem as a single property: every index refers to that one property. Reads turn
 * the item's stored string into a value with type.toType, and writes store type.toString of the
 * value back into the item.
 */
package com.alvator.report2.raw.property;

import com.alvator.i18n.Name;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.model.StyleItem;

import java.util.Set;

/**
 * A <code>PropertyImplementor</code> exposing a single property whose
 * value is stored as a string in a StyleItem.
 */
public class PropertyAdapter
   implements PropertyImplementor
{

   public PropertyAdapter(
      StyleItem item,
      Name name,
      PropertyType type)
   {
      this.item = item;
      this.name = name;
      this.type = type;
   }


   public void getPropertyNames(Set<Name> set) {
      set.add(name);
   }

   public Property getProperty(Name name) {
      // Only this adapter's own name matches, and it is returned as index 0; any other name gives
      // null.
      if (name.equals(this.name))
         return new Property(this, 0);
      return null;
   }

   /**
    * The index is ignored because there is only one property.
    */
   public Name getPropertyName(int index) {
      return name;

   }

   public PropertyType getPropertyType(int index) {
      return type;
   }

   public Object getPropertyValue(int index) {
      // The string is converted again on every read, so changes made directly to the StyleItem
      // show up right away.
      return type.toType(item.getValue());
   }

   public void setPropertyValue(int index, Object obj) {
      item.setValue(type.toString(obj));
   }

   public boolean isLocalPropertyValue(int index) {
      return false;
   }

   public boolean isPropertyEditable(int index) {
      return true;
   }

   private StyleItem item;
   private Name name;
   private PropertyType type;
}
