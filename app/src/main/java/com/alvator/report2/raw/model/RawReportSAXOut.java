/*
 * Writes a RawReport bean as one SAX element, named after the bean or after a tag the caller
 * supplies. The report's settings become attributes, and its nested beans and collections become
 * child elements. Both output methods follow the same fixed order: build the whole attribute list,
 * start the element, write single children with outputChild, write grouped collections with
 * outputChildren, then close the element. Each step calls the StyledElementSAXOut version too, so
 * inherited attributes and children appear in the same element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class RawReportSAXOut extends StyledElementSAXOut
{
   /**
    * Constructor
    */
   public RawReportSAXOut() 
   {
      super();
   }
   
   public String getTagName()
   {
      return "report";
   }

   /**
    *    Standard implementation of the ISAXOut interface.
    * Outputs a element.
    * Children will be outputted recursively.
    */
   public void output(ISAXOut out, IBean bean)
   {
      // The cast requires a RawReport, and any other bean type fails here with a
      // ClassCastException before anything is written.
      RawReport bn = (RawReport)bean;
      // Attributes must be complete before startElement, because SAX takes them all in that one
      // call and cannot add more later.
      AttributesImpl attributes = new AttributesImpl();
      buildAttributes(bn, attributes);
      // The tag comes from the bean's own getTagName, not from this writer's getTagName, so the
      // bean decides the element name.
      out.startElement(bean.getTagName(), attributes);
      outputChild(out, bn);
      outputChildren(out, bn);
      out.endElement(bean.getTagName());
   }
   
    /**
    *    Standard implementation of the ISAXOut interface.
    * Outputs a element.
    * Children will be outputted recursively.
    */
   public void output(ISAXOut out, IBean bean,String tagName)
   {
      RawReport bn = (RawReport)bean;
      AttributesImpl attributes = new AttributesImpl();
      buildAttributes(bn, attributes);
      // The same caller-supplied tagName opens and closes the element, which keeps the output
      // balanced whatever name is passed.
      out.startElement(tagName, attributes);
      outputChild(out, bn);
      outputChildren(out, bn);
      out.endElement(tagName);
   }

   /**
    * Locale, repository-base and description are written only when non-null. Every boolean flag is
    * always written as "Yes" or "No", and grid-x and grid-y are always written as decimal strings.
    * For example, a grid X of 120 becomes grid-x="120".
    */
   public void buildAttributes(RawReport bn, AttributesImpl attributes)
   {
      String attributeName_locale           = "locale";
      Locale locale = bn.getLocale();
      if (locale != null) {
         // Locale.toString yields forms such as "en_US", with language and country joined by an
         // underscore.
         attributes.addAttribute("", attributeName_locale,        attributeName_locale,        "CDATA", locale.toString());
      }

      String attributeName_keep_page_count  = "keep-page-count";
      attributes.addAttribute("", attributeName_keep_page_count,  attributeName_keep_page_count, "CDATA", bn.isKeepPageCount() ? "Yes" : "No");
      String attributeName_cache_all_props  = "cache-all-properties";
      attributes.addAttribute("", attributeName_cache_all_props,  attributeName_cache_all_props, "CDATA", bn.isCacheAllProperties() ? "Yes" : "No");
      String attributeName_repository_base  = "repository-base";

      String repositoryBase = bn.getRepositoryBase();
      if(repositoryBase != null) {
          attributes.addAttribute("",attributeName_repository_base,attributeName_repository_base,"CDATA",repositoryBase);
      }

      String attributeName_grid_enabled     = "grid-enabled";
      attributes.addAttribute("", attributeName_grid_enabled,     attributeName_grid_enabled, "CDATA", bn.isGridEnabled() ? "Yes" : "No");
      String attributeName_grid_visible     = "grid-visible";
      attributes.addAttribute("", attributeName_grid_visible,     attributeName_grid_visible, "CDATA", bn.isGridVisible() ? "Yes" : "No");
      String attributeName_grid_x           = "grid-x";
      attributes.addAttribute("", attributeName_grid_x,           attributeName_grid_x,      "CDATA", Integer.toString(bn.getGridX()));
      String attributeName_grid_y           = "grid-y";
      attributes.addAttribute("", attributeName_grid_y,           attributeName_grid_y,      "CDATA", Integer.toString(bn.getGridY()));

      String description = bn.getDescription();
      if(description != null) {
         String attributeName_description      = "description";
         attributes.addAttribute("", attributeName_description, attributeName_description, "CDATA", description);
      }

      String attributeName_disableCsvAutoWrap = "disable-csv-auto-wrap";
      attributes.addAttribute("", attributeName_disableCsvAutoWrap,     attributeName_disableCsvAutoWrap, "CDATA", bn.isDisableCSVAutoWrap() ? "Yes" : "No");
      String attributeName_disableExcelAutoWrap = "disable-excel-auto-wrap";
      attributes.addAttribute("", attributeName_disableExcelAutoWrap,     attributeName_disableExcelAutoWrap, "CDATA", bn.isDisableExcelAutoWrap() ? "Yes" : "No");

      // The superclass attributes are appended after this level's attributes, so they follow them
      // in the list.
      super.buildAttributes(bn, attributes);
   }


   /**
    * The superclass child comes first, then metadata and security, which are handed to out.output
    * with no null check. After that, three optional beans are read straight from this level's
    * local property slots and written only when present.
    */
   public void outputChild(ISAXOut out, RawReport bn)
   {
      super.outputChild(out, bn);
      out.output(bn.getMetadata(), "metadata");
      out.output(bn.getSecurity(), "security");
      IBean element;
      // Here "+ 1 - 1" reduces to getIndexOffset() itself, so if the offset were 10 the three
      // slots read would be 10, 11 and 12. Reading local values means an unset slot produces no
      // element.
      element = (IBean) bn.getLocalPropertyValue(RawReport.getIndexOffset() + 1 - 1);
      if(element != null) {
         out.output(element, "function-definitions");
      }
      element = (IBean) bn.getLocalPropertyValue(RawReport.getIndexOffset() + 2 - 1);
      if(element != null) {
         out.output(element, "on-render-begin");
      }
      element = (IBean) bn.getLocalPropertyValue(RawReport.getIndexOffset() + 3 - 1);
      if(element != null) {
         out.output(element, "on-render-end");
      }
   }


   /**
    * Each wrapper element is written even when its iterator yields nothing, giving empty
    * containers such as an empty styles element. The order of the eight groups is fixed by these
    * calls.
    */
   public void outputChildren(ISAXOut out, RawReport bn)
   {
      super.outputChildren(out, bn);
      out.startElement("layout-master-set", new AttributesImpl());
      out.output(bn.getPageSetupIterator());
      out.endElement("layout-master-set");
      out.startElement("parameters", new AttributesImpl());
      out.output(bn.getParameterIterator());
      out.endElement("parameters");
      out.startElement("datasources", new AttributesImpl());
      out.output(bn.getDataSourceIterator());
      out.endElement("datasources");
      out.startElement("styles", new AttributesImpl());
      out.output(bn.getStyleIterator());
      out.endElement("styles");
      out.startElement("stylesheets", new AttributesImpl());
      out.output(bn.getStylesheetIterator());
      out.endElement("stylesheets");
      out.startElement("sections", new AttributesImpl());
      out.output(bn.getSectionIterator());
      out.endElement("sections");
      out.startElement("sequence", new AttributesImpl());
      out.output(bn.getSequenceStepIterator());
      out.endElement("sequence");
      out.startElement("rendering", new AttributesImpl());
      out.output(bn.getRenderDetailsIterator());
      out.endElement("rendering");
   }
}
