/*
 * Serializes a Text logical element as one SAX element. Each output overload casts the bean to
 * Text and builds an attribute list with buildAttributes. It then opens the element, lets the
 * superclass write nested children, writes the text content and closes the element. The two
 * overloads differ only in whether the element name comes from the bean or from the caller.
 * buildAttributes adds this class's font, alignment, link and orientation attributes before
 * calling the superclass, so those come first in the list.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TextSAXOut extends LogicalElementSAXOut {

   public String getTagName() {
      return "text";
   }

   public void output(final ISAXOut saxOut, final IBean bean) {
      Text item = (Text) bean;
      AttributesImpl attr = new AttributesImpl();

      buildAttributes(item, attr);

      saxOut.startElement(bean.getTagName(), attr);
      outputChild(saxOut, item);
      outputChildren(saxOut, item);
      // Character data is written after any child elements, so nested output comes before the text
      // inside the element.
      saxOut.characters(item.getText());
      saxOut.endElement(bean.getTagName());
   }

   /**
    * Follows the same sequence as the overload above, but the caller's tag name is used for both
    * the start and end tags.
    */
   public void output(final ISAXOut saxOut, final IBean bean, final String tagName) {
      Text item = (Text) bean;
      AttributesImpl attr = new AttributesImpl();

      buildAttributes(item, attr);

      saxOut.startElement(tagName, attr);
      outputChild(saxOut, item);
      outputChildren(saxOut, item);
      saxOut.characters(item.getText());
      saxOut.endElement(tagName);
   }

   public void buildAttributes(Text item, AttributesImpl attr) {
      // xml:space="preserve" goes first, qualified with the XML namespace URI, so consumers keep
      // the text's whitespace as written.
      attr.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");

      String s;
      String c = "CDATA";

      // A null string property is left out entirely, but the int and boolean properties are always
      // written. Booleans become "Yes" or "No": for example, an italic font gives
      // Font_Italic="Yes".
      s = item.getFontName();
      if (s != null) {
         String nm = "Font_Name";
         attr.addAttribute("", nm, nm, c, s);
      }

      String nm = "Font_Size";
      attr.addAttribute("", nm, nm, c, Integer.toString(item.getFontSize()));

      nm = "Font_Bold";
      attr.addAttribute("", nm, nm, c, item.isFontBold() ? "Yes" : "No");

      nm = "Font_Italic";
      attr.addAttribute("", nm, nm, c, item.isFontItalic() ? "Yes" : "No");

      s = item.getFontColor();
      if (s != null) {
         nm = "Font_Color";
         attr.addAttribute("", nm, nm, c, s);
      }

      nm = "Font_Underline";
      attr.addAttribute("", nm, nm, c, item.isFontUnderline() ? "Yes" : "No");

      nm = "Font_Strikethrough";
      attr.addAttribute("", nm, nm, c, item.isFontStrikethrough() ? "Yes" : "No");

      s = item.getTextAlign();
      if (s != null) {
         nm = "Text_Align";
         attr.addAttribute("", nm, nm, c, s);
      }

      s = item.getURL();
      if (s != null) {
         nm = "URL";
         attr.addAttribute("", nm, nm, c, s);
      }

      s = item.getURLDescription();
      if (s != null) {
         nm = "URL_Description";
         attr.addAttribute("", nm, nm, c, s);
      }

      s = item.getURLTarget();
      if (s != null) {
         nm = "URL_Target";
         attr.addAttribute("", nm, nm, c, s);
      }

      nm = "Orientation";
      attr.addAttribute("", nm, nm, c, Integer.toString(item.getOrientation()));

      super.buildAttributes(item, attr);
   }

   public void outputChild(final ISAXOut saxOut, final Text item) {
      super.outputChild(saxOut, item);
   }

   public void outputChildren(final ISAXOut saxOut, final Text item) {
      super.outputChildren(saxOut, item);
   }
}
