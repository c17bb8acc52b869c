/*
 * Base for named print settings that convert between string values and javax.print attributes.
 * create looks up a registered subclass by name and gives it a string value. Each subclass's
 * buildAttributeSet adds its setting to a print request set. extract maps a javax.print attribute
 * back to a name and value Parameter. The registry is filled once, during class initialization.
 */
package com.alvator.report2.print;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.raw.model.Parameter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.swing.Icon;

abstract public class PrintAttribute
           implements
             Comparable<PrintAttribute> {

  /**
   * An unknown name gives null. For a known name, the class is built through its no-argument
   * constructor and given the value. Any exception on the way is logged as a warning and also
   * gives null.
   */
  public static PrintAttribute create(String pName, String pValue) {
    PrintAttribute attribute = null;

    Class<? extends PrintAttribute> type = m_Types.get(pName);

    if (type != null) {
      try {
        attribute = type.newInstance();
        attribute.setValue(pValue);
      } catch (Exception e) {
        m_Log.warn(
          "Unable to set print attribute: " + pName + "=" + pValue + " : " + e);

        attribute = null;
      }
    }

    return attribute;
  }

  /**
   * Matches attributes by category name, building a throwaway instance of each javax.print class
   * only to read that name. Categories not listed here give null.
   */
  public static Parameter extract(Attribute attribute) {
    Parameter parameter = null;

    String name = attribute.getName();

    if (Chromaticity.COLOR.getName().equals(name)) {
      // Identity comparison: only the COLOR constant maps to Color, and any other chromaticity
      // maps to Monochrome.
      if (attribute == Chromaticity.COLOR) {
        parameter = new Parameter(
          PrintChromacity.NAME, PrintChromacity.COLOR);
      } else {
        parameter = new Parameter(
          PrintChromacity.NAME, PrintChromacity.MONOCHROME);
      }
    } else if (new Copies(1).getName().equals(name)) {
      parameter = new Parameter(
        PrintCopies.NAME, String.valueOf(((Copies) attribute).getValue()));
    } else if (new JobName("", Locale.UK).getName().equals(name)) {
      parameter = new Parameter(
        PrintJobName.NAME, ((JobName) attribute).getValue());
    } else if (MediaTray.TOP.getName().equals(name)) {
      // The media category is shared by trays, paper sizes and media names. Only a MediaTray
      // produces a parameter; other media values give null.
      if (attribute instanceof MediaTray) {
        parameter = new Parameter(
          PrintMediaTray.NAME,
          PrintMediaTray.getValue(((MediaTray) attribute).getValue()));
      }
    } else if (new NumberUp(1).getName().equals(name)) {
      parameter = new Parameter(
        PrintNumberUp.NAME, String.valueOf(((NumberUp) attribute).getValue()));
    } else if (new PageRanges(1, 1).getName().equals(name)) {
      parameter = new Parameter(
        PrintPageRange.NAME, ((PageRanges) attribute).toString());
    } else if (new PrinterResolution(300, 300, 100).getName().equals(name)) {
      PrinterResolution resolution = (PrinterResolution) attribute;
      // Reports the feed-direction resolution in dots per inch, since 100 is the
      // PrinterResolution.DPI unit.
      parameter = new Parameter(
        "PrinterResolution",
        String.valueOf(resolution.getFeedResolution(100)));
    } else if (PrintQuality.NORMAL.getName().equals(name)) {
      parameter = new Parameter(
        "PrintQuality",
        PrintPrintQuality.getValue(((PrintQuality) attribute).getValue()));
    } else if (Sides.ONE_SIDED.getName().equals(name)) {
      parameter = new Parameter(
        "Sides", PrintSides.getValue(((Sides) attribute).getValue()));
    } else if (SheetCollate.COLLATED.getName().equals(name)) {
      // Gives Yes only for the COLLATED constant, and No otherwise.
      parameter = new Parameter(
        "SheetCollate",
        SheetCollate.COLLATED.equals(attribute) ? "Yes" : "No");
    }

    return parameter;
  }

  public abstract void   buildAttributeSet(PrintRequestAttributeSet pSet);

  public abstract String getName         (                               );
  public abstract void   setValue        (String pValue                  );
  public abstract String getValue        (                               );
  public abstract String getValueKey     (                               );

               /**
                * Compares the full toString text, so Print.Copies : 2 sorts before Print.JobName :
                * Report.
                */
               public int    compareTo           (PrintAttribute pIn) {
    return toString().compareTo(pIn.toString());
  }

               public String toString            (                  ) {
    return getRenderableName() + " : " + getRenderableValue();
  }

               public String getRenderableName   (                  ) {
    return "Print." + getName();
  }

               public String getRenderableValue  (                  ) {
    return getValue();
  }

               public Icon   getRenderableIcon   (                  ) {
    return null;
  }

  /**
   * A name that is already present has its class replaced. This must run only after m_Types
   * exists, which is why the static block creates the map first.
   */
  protected static void register(
    String pName, Class<? extends PrintAttribute> pClass) {
    m_Types.put(pName, pClass);
  }

  private static Map<String, Class<? extends PrintAttribute>> m_Types;

  static {
    m_Types = new HashMap<String, Class<? extends PrintAttribute>>();

    register(PrintChromacity.NAME    , PrintChromacity    .class);
    register(PrintCopies.NAME        , PrintCopies        .class);
    register(PrintJobName.NAME       , PrintJobName       .class);
    register(PrintMediaTray.NAME     , PrintMediaTray     .class);
    register(PrintNumberUp.NAME      , PrintNumberUp      .class);
    register(PrintPageRange.NAME     , PrintPageRange     .class);
    // Two names map to the page range class, so create accepts either one.
    register("Page Range"            , PrintPageRange     .class);
    register("PrinterResolution"     , PrintPrinterResolution.class);
    register("PrintQuality"          , PrintPrintQuality  .class);
    register("Sides"                 , PrintSides         .class);
    register("SheetCollate"          , PrintSheetCollate  .class);
  }

  /**
   * Declared after the static block, so it is assigned after registration; create uses it only
   * after initialization has finished.
   */
  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(
    PrintAttribute.class);
}
