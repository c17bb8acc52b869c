/*
 * Turns a model element in the NS_RML namespace whose Class_Name names the boxed-in text plugin
 * into a callback element of Type "BoxedInText". The element's Property attribute holds
 * comma-separated key/value pairs keyed by the short codes declared here. addParametersFromModel
 * parses them into a map and writes each one as a named attribute, translating the font style and
 * the show flags on the way.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

public class BoxedInTextProcessor extends
                                  DocumentProcessor
                                  implements RenderConstants
{
    private static final String BOXEDINTEXT = "com.alvator.report.customplugin.boxedtext.BoxedInTextField";

    // fields
    public static final String FONT_NAME = "FN";
    public static final String FONT_SIZE = "FS";
    public static final String FONT_STYLE = "FSS";
    public static final String OFFSET_POSITON_X = "OPX";
    public static final String OFFSET_POSITON_Y = "OPY";
    public static final String BOX_COUNT = "BdInCt";
    public static final String TOP_SHOW = "TS";
    public static final String BOTTOM_SHOW = "BS";
    public static final String SIDE_SHOW = "SS";
    public static final String HEIGHT_RATIO = "HR";
    public static final String COLOR = "CL";
    public static final String TRUE = "t";
    public static final String FALSE = "f";

    public static final String CONTROL_SOURCE = "CB";
    public static final String FONT_COLOR = "FC";
    public static final String TEXT_ALIGN = "TA";


    @Override
    public void processElement(Element element)
    {
        // The namespace is compared by reference, so it matches only when the element holds the
        // same NS_RML object.
        if (element.getName().equals("model")
        &&  element.getNamespace() == NS_RML
        &&  BOXEDINTEXT.equals(element.getAttributeValue("Class_Name")) )
        {
            // Read before the attributes are removed below, since Property is among them; it must
            // be non-null because addParametersFromModel splits it.
            String property = element.getAttributeValue("Property");
            element.setName("callback");
            element.setAttribute("Type", "BoxedInText");
            element.removeAttribute("Model_Name");
            element.removeAttribute("Class_Name");
            element.removeAttribute("Version");
            element.removeAttribute("Property");
            element.removeAttribute("Embedded_Storage");
            addParametersFromModel(element, property);
        }
    }


    protected void addParametersFromModel(Element element, String property)
    {
        Map<String, String> map = new HashMap<String, String>();
        // split drops trailing empty strings, so "FN,Arial,TA," gives three parts, the lone TA is
        // ignored and Text_Align falls back to "Left". Values cannot contain commas, and a
        // repeated key keeps its last value.
        String[] parts = property.split(",");
        // key/value pairs; a trailing key without a value is ignored
        for (int ii = 0; ii < parts.length - 1; ii += 2)
            map.put(parts[ii], parts[ii + 1]);

        String fontName = map.get(FONT_NAME);
        String fontSize = map.get(FONT_SIZE);
        // Example: "FN,Arial,FS,10,FSS,bold+italic" yields Font_Name "Arial", Font_Size "10",
        // Font_Weight "Bold" and Font_Italic "Yes", because style 3 has both the BOLD and ITALIC
        // bits.
        int fontStyle = getFontStyle(map.get(FONT_STYLE));
        element.setAttribute("Font_Name", fontName);
        element.setAttribute("Font_Size", fontSize);
        element.setAttribute("Font_Weight", (fontStyle & Font.BOLD) != 0 ? "Bold" : "Plain");
        element.setAttribute("Font_Italic", (fontStyle & Font.ITALIC) != 0 ? "Yes" : "No");

        element.setAttribute("Offset_Position_X", map.get(OFFSET_POSITON_X));
        element.setAttribute("Offset_Position_Y", map.get(OFFSET_POSITON_Y));
        element.setAttribute("Box_Count", map.get(BOX_COUNT));
        element.setAttribute("Top_Line", yesNo(map.get(TOP_SHOW)));
        element.setAttribute("Side_Line", yesNo(map.get(SIDE_SHOW)));
        element.setAttribute("Bottom_Line", yesNo(map.get(BOTTOM_SHOW)));
        element.setAttribute("Height_Ratio", map.get(HEIGHT_RATIO));
        element.setAttribute("Color", map.get(COLOR));
        String fontColor = map.get(FONT_COLOR);
        // With no FC entry, the text takes the box colour from CL.
        if (fontColor == null)
            fontColor = map.get(COLOR);
        element.setAttribute("Font_Color", fontColor);
        String textAlign = map.get(TEXT_ALIGN);
        if (textAlign == null)
            textAlign = "Left";
        element.setAttribute("Text_Align", textAlign);
    }


    /**
     * Matching is case-sensitive, so "Bold" or any unknown or missing style gives PLAIN.
     */
    private static int getFontStyle(String style)
    {
        if (style == null)
            return Font.PLAIN;
        else if (style.equals("plain"))
            return Font.PLAIN;
        else if(style.equals("bold"))
            return Font.BOLD;
        else if(style.equals("italic"))
            return Font.ITALIC;
        else if (style.equals("bold+italic"))
            return (Font.BOLD + Font.ITALIC);
        else // default
            return Font.PLAIN;
    }


    private static String yesNo(Object val)
    {
        // Only the code "t" gives "Yes"; "f", null or any other value gives "No".
        if (TRUE.equals(val))
            return "Yes";
        else
            return "No";
    }
}
