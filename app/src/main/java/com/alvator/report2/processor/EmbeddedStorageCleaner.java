/*
 * Expands or clears the Embedded_Storage attribute of model elements, choosing a handler by
 * Class_Name, or by a Name of "Chart". Table storage becomes one storage child per column, with
 * attributes named through m_NameMap, and multi-row cache storage becomes multi-row-column
 * children. Checkbox and barcode storage is dropped when blank and otherwise logged, and charts
 * are left alone. The name map and logger are static and shared by all instances.
 */
package com.alvator.report2.processor;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

import java.util.HashMap;
import java.util.Map;

public class EmbeddedStorageCleaner extends DocumentProcessor
implements RenderConstants
{
    public static final String TABLE_CLASS = "com.alvator.report.customplugin.cachetableview.TableDataCacheViewer";
    public static final String MRDC_CLASS = "com.alvator.report.customplugin.cacheview.MultiRowDataCacheViewer";
    public static final String CHECKBOX_CLASS = "com.alvator.report.customplugin.checkbox.CheckBoxPluginComponent";
    public static final String BARCODE_CLASS = "com.alvator.report.customplugin.barcode.BarcodeView";
    public static final String CHART_CLASS = "com.alvator.report.customplugin.barcode.BarcodeView";

    public static final char BAR = '|';
    public static final String LEFT = "L";
    public static final String CENTER = "C";
    public static final String RIGHT = "R";


    @Override
    public void processElement(Element element)
    {
        // Any element named model qualifies here, whatever its namespace, and the first matching
        // test wins.
        if (element.getName().equals("model"))
        {
            if (TABLE_CLASS.equals(element.getAttributeValue("Class_Name")))
                processTableEmbeddedStorage(element);
            else if (MRDC_CLASS.equals(element.getAttributeValue("Class_Name")))
                processMRDCEmbeddedStorage(element);
            else if (CHECKBOX_CLASS.equals(element.getAttributeValue("Class_Name")))
                processCheckBoxEmbeddedStorage(element);
            else if (BARCODE_CLASS.equals(element.getAttributeValue("Class_Name")))
                processBarcodeEmbeddedStorage(element);
            else if ("Chart".equals(element.getAttributeValue("Name")))
                processChartEmbeddedStorage(element);
        }
    }


    private static void processTableEmbeddedStorage(Element element)
    {
        // handle tables
        String embedded = element.getAttributeValue("Embedded_Storage");
        // Three levels of separator characters are used: one splits columns, one splits the fields
        // of a column, and one splits each field into words.
        String columns[] = StringUtil.arrayOfSubstrings(embedded, '\u00c7');
        for (int ii = 0; ii < columns.length; ii++)
        {
            // Appending the child to element means the tree walk visits it later, but as a storage
            // element it matches none of the tests in processElement.
            Element storage = new Element("storage", NS_RML);
            element.addContent(storage);
            // fields within a column are separated by another character
            String fields[] = StringUtil.arrayOfSubstrings(columns[ii], '\u00b2');
            for (int jj = 0; jj < fields.length; jj++)
            {
                String words[] = StringUtil.arrayOfSubstrings(fields[jj], '\u00b3');
                // The first word is the internal name and the third is the value; the second is
                // not used, and a field with fewer than three words is skipped. For example, the
                // words "width", any text and "80" set Width="80" on that column's storage
                // element.
                if (words.length > 2)
                    storage.setAttribute(name(words[0]), words[2]);
            }
        } // for
    }


    private static void processMRDCEmbeddedStorage(Element element)
    {
        // handle multi-row-data-cache-view
        String embedded = element.getAttributeValue("Embedded_Storage");
        // each column is four bar-separated values: field, start, end, alignment
        String columns[] = StringUtil.arrayOfSubstrings(embedded, BAR);
        // The index advances four places per column, so "Amount|1|10|R" gives a column with Field
        // "Amount", Start "1", End "10" and Text_Align "Right".
        for (int ii = 0; ii < columns.length; ii++)
        {
            Element column = new Element("multi-row-column", NS_RML);
            column.setAttribute("Field", columns[ii]);
            column.setAttribute("Start", columns[++ii]);
            column.setAttribute("End", columns[++ii]);
            column.setAttribute("Text_Align", align(columns[++ii]));
            element.addContent(column);
        } // for
    }


    private static String align(String code)
    {
        // Codes other than L, C and R pass through unchanged, so "Justify" stays "Justify".
        if (code.equals(LEFT))
            return "Left";
        else if (code.equals(CENTER))
            return "Center";
        else if (code.equals(RIGHT))
            return "Right";
        else
            return code;
    }


    private static void processCheckBoxEmbeddedStorage(Element element)
    {
        // no embedded storage to deal with
        String embedded = element.getAttributeValue("Embedded_Storage");
        // A whitespace-only value counts as blank and is removed; any other value is kept and a
        // warning is logged.
        if (embedded == null || embedded.trim().length() == 0)
            element.removeAttribute("Embedded_Storage");
        else
            m_Log.warn("Unexpected Embedded_Storage in CheckBox");
    }


    private static void processBarcodeEmbeddedStorage(Element element)
    {
        // no embedded storage to deal with
        String embedded = element.getAttributeValue("Embedded_Storage");
        if (embedded == null || embedded.trim().length() == 0)
            element.removeAttribute("Embedded_Storage");
        else
            m_Log.warn("Unexpected Embedded_Storage in Barcode");
    }


    private static void processChartEmbeddedStorage(Element element)
    {
        // nothing to do for charts
    }


    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(EmbeddedStorageCleaner.class);


    //--------------------------------------------------
    /*
        NameMap map contains mapping of internal storage names to attribute names.
        Unmapped names are logged and have spaces replaced by underscores.
     */
    private static String name(String internalName)
    {
        // Example: the mapped "bgcolor" gives "Back_Color", while an unmapped "Row Height" logs a
        // warning and gives "Row_Height".
        String enumID = m_NameMap.get(internalName);
        if (enumID != null)
            return enumID;
        m_Log.warn("No name mapping for " + internalName);
        return internalName.replace(' ', '_');
    }

    //--------------------------------------------------

    private static Map<String, String> m_NameMap = new HashMap<String, String>();
    /**
     * Keys are internal storage names and values are the attribute names written; identity entries
     * such as "LB" stop those names from being logged as unmapped. The map is filled once when the
     * class initialises.
     */
    static
    {
        m_NameMap.put("name", "Name");
        m_NameMap.put("bgcolor", "Back_Color");
        m_NameMap.put("Cache_Name", "Cache_Name");
        m_NameMap.put("transparent", "Transparent");
        m_NameMap.put("Border_Width", "Border_Width");
        m_NameMap.put("Border_Color", "Border_Color");
        m_NameMap.put("Control_Source", "Control_Source");
        m_NameMap.put("hide-duplicate", "Hide_Duplicates");
        m_NameMap.put("width", "Width");
        m_NameMap.put("height", "Height");
        m_NameMap.put("Cell_Type", "Cell_Type");
        m_NameMap.put("static", "Static");
        m_NameMap.put("Alignment", "Text_Align");
        m_NameMap.put("font-weight", "Font_Weight");
        m_NameMap.put("font-underline", "Font_Underline");
        m_NameMap.put("font-color", "Font_Color");
        m_NameMap.put("font-style", "Font_Style");
        m_NameMap.put("font-family", "Font_Family");
        m_NameMap.put("font-size", "Font_Size");
        m_NameMap.put("LB", "LB");
        m_NameMap.put("BB", "BB");
        m_NameMap.put("TB", "TB");
        m_NameMap.put("RB", "RB");
        m_NameMap.put("Locale", "Locale");
        m_NameMap.put("Format", "Format");
        m_NameMap.put("word_wrap", "Auto_Wrap");
        m_NameMap.put("Header", "Header");
        m_NameMap.put("Footer", "Footer");
        m_NameMap.put("Display_Table", "Display_Table");
    }


}
