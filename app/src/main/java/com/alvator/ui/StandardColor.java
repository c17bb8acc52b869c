/*
 * Resolves color names and textual color specs to java.awt.Color values, and turns colors back
 * into names. Each named constant registers itself on construction in three shared static maps:
 * exact name to color, lower-cased name to color, and color to name. Those maps are declared above
 * the constants so that they exist when the constructors run. lookup tries the exact-name map
 * first, then parses rgb(...) strings, ui(...) resource keys or decimal integers, and last tries a
 * space-stripped, case-insensitive name; parsed rgb and integer results are cached in the maps.
 * getColorName and toString work in the other direction, and closestName scans the name map for
 * the nearest RGB value.
 */
package com.alvator.ui;

import com.alvator.arch.ElxLoggerJ;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

/**
 * Standard color built on top of Color.
 */
public final class StandardColor extends Color {

    /**
     * Demonstration entry point that prints the registered name nearest to one fixed color.
     */
    public static void main(String[] args) {

        // Traced: Purple (128,0,128) is at distance 1+0+43² = 1849, which is smaller than
        // DarkMagenta's 3060 or Indigo's 4729, so this prints "Purple" when only the constants and
        // aliases are registered.
        Color sampleColor = new Color(127, 0, 85);
        System.out.println(closestName(sampleColor));

    }

    /**
     * Falls back to NONE, which is black with alpha 0, when the name cannot be resolved.
     */
    public static Color lookup(String name) {
        return lookup(name, NONE);
    }

    /**
     * Returns the key in the exact-name map whose color has the smallest diff from the given
     * color, and "" if the map is empty. The map also holds cached "rgb(...)" and integer strings
     * and user names, so those can be returned too.
     */
    public static String closestName(Color color) {

        String closestName = "";
        int minDiff = Integer.MAX_VALUE;

        for (Map.Entry<String, Color> e : m_ColorMap.entrySet()) {

            int diff = diff(color, e.getValue());

            // The strict < keeps the first minimum met. ConcurrentHashMap iteration order is not
            // insertion order, so ties such as Aqua and Cyan (same RGB), or Black, Transparent and
            // None (alpha is ignored), resolve by map order.
            if (diff < minDiff) {
                minDiff = diff;

                closestName = e.getKey();
            }

        }

        return closestName;

    }

    /**
     * Squared Euclidean distance over red, green and blue only; alpha is ignored. The largest
     * value is 3·255² = 195075, so the int cast cannot overflow. For example, (127,0,85) against
     * (128,0,128) gives 1+0+1849 = 1849.
     */
    public static int diff(Color color1, Color color2) {

        return (int) (Math.pow(color1.getRed() - color2.getRed(), 2) + Math.pow(color1.getGreen() - color2.getGreen(), 2)
                + Math.pow(color1.getBlue() - color2.getBlue(), 2));

    }

    /**
     * The default name is resolved first, to NONE if it is unknown, and that happens even when
     * name itself resolves. Resolving it can therefore cache an rgb or integer default as a side
     * effect.
     */
    public static Color lookup(String name, String defaultName) {
        return lookup(name, lookup(defaultName, NONE));
    }

    /**
     * Returns defaultColor for a null or blank name and for any exception thrown during
     * resolution. A malformed "rgb..." string is an exception to that rule: it yields STD_BLACK
     * from parseRGB rather than the default.
     */
    public static Color lookup(String name, Color defaultColor) {

        if (name == null) {
            return defaultColor;
        }

        // Both the cache key and every later check use the trimmed name, so " Red " and "Red"
        // resolve alike.
        String actualName = name.trim();

        if (actualName.length() == 0) {
            return defaultColor;
        }

        try {

            // Exact-case hit: a constant's own name, a user alias, or an rgb or integer string
            // that an earlier call has already cached.
            Color color = m_ColorMap.get(actualName);

            // dynamic colors
            if (color == null) {
                // The prefix checks are case-sensitive. "RGB(1,2,3)" therefore falls through to
                // the name path, is not found there, and returns the default.
                if (actualName.startsWith("rgb")) {
                    color = parseRGB(actualName);
                }
                else if (actualName.startsWith("ui")) {
                    // Resource colors are not cached, so each call reads the current UIManager
                    // defaults. A key that has no color gives null here, and the default is
                    // returned.
                    color = parseUI(actualName);
                }
                else {
                    char ch = actualName.charAt(0);
                    // Numeric names are read as a packed decimal RGB value. new Color(int) ignores
                    // the top byte and is always opaque, so "16711680" (0xFF0000) gives opaque
                    // red.
                    if (ch == '-' || Character.isDigit(ch)) {
                        try {
                            int i = Integer.parseInt(actualName);
                            color = new Color(i);

                            // Caches under the trimmed text, so the next lookup of the same string
                            // is answered by the exact-name map.
                            m_ColorMap.put(actualName, color);

                            // containsKey keeps a constant's name for that value. For example,
                            // "16711680" still maps back to "Red" in getColorName instead of to
                            // the number.
                            if (!m_NameMap.containsKey(color)) {
                                m_NameMap.put(color, actualName);
                            }
                        }
                        catch (Exception e) {
                            // Non-numeric text that starts with a digit or '-', such as "3d",
                            // lands here and gets the default.
                            m_Log.warn("Bad color name: '" + actualName + "'");
                            color = defaultColor;
                        }
                    }
                    else {

                        // strip out spaces
                        int index;
                        actualName = actualName.trim();
                        // Removes every space, not only the outer ones, so "Light Blue" becomes
                        // "LightBlue" before the case-insensitive lookup. Other whitespace such as
                        // tabs is kept.
                        while ((index = actualName.indexOf(" ")) >= 0) {
                            actualName = actualName.substring(0, index) + actualName.substring(index + 1);
                        }

                        // ENGLISH locale keeps the lower-casing stable across default locales (for
                        // example, 'I' does not become a dotless i), matching how the lower-case
                        // map keys were built.
                        color = m_LowerCaseColorMap.get(actualName.toLowerCase(Locale.ENGLISH));
                    }
                }
            }

            if (color == null) {
                return defaultColor;
            }

            return color;
        }
        catch (Exception e) {
            // This also covers rgb components outside 0–255, which the Color constructor rejects,
            // and digit runs too long for Integer.parseInt inside parseRGB.
            m_Log.warn("Color " + actualName + " not found");
            return defaultColor;
        }
    }

    /**
     * Returns the registered name for a color equal in ARGB to a constant. Otherwise it builds a
     * string in the form parseRGB accepts, so the result round-trips through lookup. For example,
     * new Color(10,20,30,128) gives "rgb(10,20,30,128)", and an opaque color omits the alpha part.
     */
    public static String getColorName(Color color) {
        if (color == null) {
            return null;
        }

        // Where several constants share a value, the one constructed last owns the name. DarkGray
        // therefore maps to "DarkGrey" and Aqua to "Cyan".
        String name = m_NameMap.get(color);

        if (name == null) {
            if (color.getAlpha() == 255) {
                name = "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
            }
            else {
                name = "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha() + ")";
            }
        }

        return name;

    }

    // Allows user to add a color to our system.

    public static void registerUserColor(String name, Color color) {

        // Overwrites any existing entry of that name, including a constant's name, in both name
        // maps. It does not touch the color-to-name map, so getColorName keeps returning the
        // earlier name or an rgb string. ConcurrentHashMap rejects null keys and values, so a null
        // name or color throws NullPointerException.
        m_ColorMap.put(name, color);
        m_LowerCaseColorMap.put(name.toLowerCase(Locale.ENGLISH), color);

    }

    /**
     * Reads three or four decimal components with RGB_PATTERN, builds the color, and caches it
     * under the exact input text. "rgb(1,2,3)" and "rgb( 1,2,3 )" are therefore separate cache
     * entries for the same color.
     */
    private static Color parseRGB(String rgbString) {

        // "rgb(<red>,<green>,<blue>[,<alpha>])"
        Matcher matcher = RGB_PATTERN.matcher(rgbString);
        // lookingAt anchors only the start, so any text after the closing parenthesis is ignored.
        // Group 1 is the optional "rgb" word and groups 2–4 are the components.
        if (matcher.lookingAt()) {
            int red = Integer.parseInt(matcher.group(2));
            int green = Integer.parseInt(matcher.group(3));
            int blue = Integer.parseInt(matcher.group(4));
            int alpha = 255;
            // Group 5 is the optional ",alpha" part and group 6 its digits; without it the color
            // is opaque.
            if (matcher.group(5) != null) {
                alpha = Integer.parseInt(matcher.group(6));
            }

            // A component above 255 makes this constructor throw IllegalArgumentException. lookup
            // catches it and returns its default, and nothing is cached.
            Color color = new Color(red, green, blue, alpha);

            m_ColorMap.put(rgbString, color);

            if (!m_NameMap.containsKey(color)) {
                m_NameMap.put(color, rgbString);
            }

            return color;
        }
        else {
            // Returns STD_BLACK instead of null, so lookup's caller receives black rather than its
            // own default.
            m_Log.warn("Bad RGB String: " + rgbString);
            return STD_BLACK;
        }

    }

    /**
     * Drops the two-character prefix, trims, and removes one leading "(" and one trailing ")".
     * Text inside the parentheses is not trimmed, so "ui( Panel.background )" looks up a key with
     * spaces. The result may be null.
     */
    private static Color parseUI(String uiString) {

        // "ui(resource)"
        String name = uiString.substring(2).trim();
        if (name.startsWith("(")) {
            name = name.substring(1);
        }
        if (name.endsWith(")")) {
            name = name.substring(0, name.length() - 1);
        }

        return UIManager.getColor(name);
    }

    /**
     * Whitespace is allowed around every token, and the "rgb" word is optional in the pattern.
     * Only unsigned decimal digits are accepted.
     */
    private static final Pattern RGB_PATTERN = Pattern
            .compile("\\s*(rgb)?\\s*\\(\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*(,\\s*([0-9]+))?\\s*\\)");

    /**
     * The name given at construction. Unlike toString, it is not affected by other constants that
     * share the same color value.
     */
    private final String m_Name;

    /**
     * Opaque variant; alpha is fixed at 255.
     */
    private StandardColor(String name, int r, int g, int b) {
        this(name, r, g, b, 255);
    }

    /**
     * Registers the new instance in all three static maps, so those maps must already be
     * initialized. That is why they are declared above the constants.
     */
    private StandardColor(String name, int r, int g, int b, int a) {

        super(r, g, b, a);

        m_Name = name;

        m_ColorMap.put(m_Name, this);
        // This is an unconditional put, so a later constant with the same ARGB replaces an earlier
        // one's name. Equality here is by ARGB value, not by identity.
        m_NameMap.put(this, m_Name);
        m_LowerCaseColorMap.put(m_Name.toLowerCase(Locale.ENGLISH), this);

    }

    /**
     * Returns the constructor's name even when getColorName or toString would report an alias that
     * shares the value.
     */
    public String getName() {
        return m_Name;
    }

    // overrides

    @Override
    public boolean equals(Object obj) {
        // Compares only the packed ARGB value and ignores the name, so DARK_GRAY.equals(DARK_GREY)
        // is true, as is a match against any plain Color with the same value.
        if (obj instanceof Color) {
            return ((Color) obj).getRGB() == getRGB();
        }
        return false;
    }

    /**
     * Uses the same packed ARGB value as equals, so StandardColor and plain Color keys with equal
     * values hash alike in m_NameMap.
     */
    @Override
    public int hashCode() {
        return getRGB();
    }

    /**
     * Delegates to the color-to-name map, so a constant can print under another constant's name.
     * For example, FUCHSIA prints "Magenta" and TRANSPARENT prints "None".
     */
    @Override
    public String toString() {
        return getColorName(this);
    }

    /**
     * Exact, case-sensitive name to color. It holds the constants, user aliases and cached parsed
     * strings, and it is the set that closestName searches.
     */
    private static Map<String, Color> m_ColorMap = new ConcurrentHashMap<String, Color>();
    /**
     * Color to name, keyed by ARGB equality, and read by getColorName.
     */
    private static Map<Color, String> m_NameMap = new ConcurrentHashMap<Color, String>();
    /**
     * Lower-cased name to color, used after lookup strips spaces from the name.
     */
    private static Map<String, Color> m_LowerCaseColorMap = new ConcurrentHashMap<String, Color>();

    /**
     * 000 in these lists is an octal literal equal to 0. Constant order matters, because later
     * constants with equal values take over the reverse-map name.
     */
    public static final StandardColor ALICE_BLUE = new StandardColor("AliceBlue", 240, 248, 255);
    public static final StandardColor ANTIQUE_WHITE = new StandardColor("AntiqueWhite", 250, 235, 215);
    public static final StandardColor AQUA = new StandardColor("Aqua", 000, 255, 255);
    public static final StandardColor AQUAMARINE = new StandardColor("Aquamarine", 127, 255, 212);
    public static final StandardColor AZURE = new StandardColor("Azure", 240, 255, 255);
    public static final StandardColor BEIGE = new StandardColor("Beige", 245, 245, 220);
    public static final StandardColor BISQUE = new StandardColor("Bisque", 255, 228, 196);
    public static final StandardColor STD_BLACK = new StandardColor("Black", 000, 000, 000);
    public static final StandardColor BLANCHED_ALMOND = new StandardColor("BlanchedAlmond", 255, 235, 205);
    public static final StandardColor STD_BLUE = new StandardColor("Blue", 000, 000, 255);
    public static final StandardColor BLUE_VIOLET = new StandardColor("BlueViolet", 138, 43, 226);
    public static final StandardColor BROWN = new StandardColor("Brown", 165, 42, 42);
    public static final StandardColor BURLY_WOOD = new StandardColor("BurlyWood", 222, 184, 135);
    public static final StandardColor CADET_BLUE = new StandardColor("CadetBlue", 95, 158, 160);
    public static final StandardColor CHARTREUSE = new StandardColor("Chartreuse", 127, 255, 000);
    public static final StandardColor CHOCOLATE = new StandardColor("Chocolate", 210, 105, 30);
    public static final StandardColor CORAL = new StandardColor("Coral", 255, 127, 80);
    public static final StandardColor CORNFLOWERBLUE = new StandardColor("CornflowerBlue", 100, 149, 237);
    public static final StandardColor CORNSILK = new StandardColor("CornSilk", 255, 248, 220);
    public static final StandardColor CRIMSON = new StandardColor("Crimson", 220, 20, 60);
    public static final StandardColor STD_CYAN = new StandardColor("Cyan", 000, 255, 255);
    public static final StandardColor DARK_BLUE = new StandardColor("DarkBlue", 000, 000, 139);
    public static final StandardColor DARK_CYAN = new StandardColor("DarkCyan", 000, 139, 139);
    public static final StandardColor DARK_GOLDENROD = new StandardColor("DarkGoldenrod", 184, 134, 11);
    public static final StandardColor STD_DARK_GRAY = new StandardColor("DarkGray", 169, 169, 169);
    public static final StandardColor DARK_GREEN = new StandardColor("DarkGreen", 000, 100, 000);
    public static final StandardColor DARK_GREY = new StandardColor("DarkGrey", 169, 169, 169);
    public static final StandardColor DARK_KHAKI = new StandardColor("DarkKhaki", 189, 183, 107);
    public static final StandardColor DARK_MAGENTA = new StandardColor("DarkMagenta", 139, 000, 139);
    public static final StandardColor DARK_OLIVE_GREEN = new StandardColor("DarkOliveGreen", 85, 107, 47);
    public static final StandardColor DARK_ORANGE = new StandardColor("DarkOrange", 255, 140, 000);
    public static final StandardColor DARK_ORCHID = new StandardColor("DarkOrchid", 153, 50, 204);
    public static final StandardColor DARK_RED = new StandardColor("DarkRed", 139, 000, 000);
    public static final StandardColor DARK_SALMON = new StandardColor("DarkSalmon", 233, 150, 122);
    public static final StandardColor DARK_SEA_GREEN = new StandardColor("DarkSeaGreen", 143, 188, 143);
    public static final StandardColor DARK_SLATE_BLUE = new StandardColor("DarkSlateBlue", 72, 61, 139);
    public static final StandardColor DARK_SLATE_GRAY = new StandardColor("DarkSlateGray", 47, 79, 79);
    public static final StandardColor DARK_SLATE_GREY = new StandardColor("DarkSlateGrey", 47, 79, 79);
    public static final StandardColor DARK_TURQUOISE = new StandardColor("DarkTurquoise", 000, 206, 209);
    public static final StandardColor DARK_VIOLET = new StandardColor("DarkViolet", 148, 000, 211);
    public static final StandardColor DEEP_PINK = new StandardColor("DeepPink", 255, 20, 147);
    public static final StandardColor DEEP_SKY_BLUE = new StandardColor("DeepSkyBlue", 000, 191, 255);
    public static final StandardColor DIM_GRAY = new StandardColor("DimGray", 105, 105, 105);
    public static final StandardColor DIM_GREY = new StandardColor("DimGrey", 105, 105, 105);
    public static final StandardColor DODGER_BLUE = new StandardColor("DodgerBlue", 30, 144, 255);
    public static final StandardColor FIRE_BRICK = new StandardColor("FireBrick", 178, 34, 34);
    public static final StandardColor FLORAL_WHITE = new StandardColor("FloralWhite", 255, 250, 240);
    public static final StandardColor FOREST_GREEN = new StandardColor("ForestGreen", 34, 139, 34);
    public static final StandardColor FUCHSIA = new StandardColor("Fuchsia", 255, 000, 255);
    public static final StandardColor GAINSBORO = new StandardColor("Gainsboro", 220, 220, 220);
    public static final StandardColor GHOST_WHITE = new StandardColor("GhostWhite", 248, 248, 255);
    public static final StandardColor GOLD = new StandardColor("Gold", 255, 215, 000);
    public static final StandardColor GOLDENROD = new StandardColor("Goldenrod", 218, 165, 32);
    public static final StandardColor STD_GRAY = new StandardColor("Gray", 128, 128, 128);
    public static final StandardColor GREY = new StandardColor("Grey", 128, 128, 128);
    public static final StandardColor STD_GREEN = new StandardColor("Green", 000, 128, 000);
    public static final StandardColor JAVAGREEN = new StandardColor("JavaGreen", 000, 255, 000);
    public static final StandardColor GREENYELLOW = new StandardColor("GreenYellow", 173, 255, 47);
    public static final StandardColor HONEYDEW = new StandardColor("HoneyDew", 240, 255, 240);
    public static final StandardColor HOT_PINK = new StandardColor("HotPink", 255, 105, 180);
    public static final StandardColor INDIAN_RED = new StandardColor("IndianRed", 205, 92, 92);
    public static final StandardColor INDIGO = new StandardColor("Indigo", 75, 000, 130);
    public static final StandardColor IVORY = new StandardColor("Ivory", 255, 255, 240);
    public static final StandardColor KHAKI = new StandardColor("Khaki", 240, 230, 140);
    public static final StandardColor LAVENDER = new StandardColor("Lavender", 230, 230, 250);
    public static final StandardColor LAVENDER_BLUSH = new StandardColor("LavenderBlush", 255, 240, 245);
    public static final StandardColor LAWN_GREEN = new StandardColor("LawnGreen", 124, 252, 000);
    public static final StandardColor LEMON_CHIFFON = new StandardColor("LemonChiffon", 255, 250, 205);
    public static final StandardColor LIGHT_BLUE = new StandardColor("LightBlue", 173, 216, 230);
    public static final StandardColor LIGHT_CORAL = new StandardColor("LightCoral", 240, 128, 128);
    public static final StandardColor LIGHT_CYAN = new StandardColor("LightCyan", 224, 255, 255);
    public static final StandardColor LIGHT_GOLDENROD_YELLOW = new StandardColor("LightGoldenrodYellow", 250, 250, 210);
    public static final StandardColor STD_LIGHT_GRAY = new StandardColor("LightGray", 211, 211, 211);
    public static final StandardColor LIGHT_GREEN = new StandardColor("LightGreen", 144, 238, 144);
    public static final StandardColor LIGHT_GREY = new StandardColor("LightGrey", 211, 211, 211);
    public static final StandardColor LIGHT_PINK = new StandardColor("LightPink", 255, 182, 193);
    public static final StandardColor LIGHT_SALMON = new StandardColor("LightSalmon", 255, 160, 122);
    public static final StandardColor LIGHT_SEA_GREEN = new StandardColor("LightSeaGreen", 32, 178, 170);
    public static final StandardColor LIGHT_SKY_BLUE = new StandardColor("LightSkyBlue", 135, 206, 250);
    public static final StandardColor LIGHT_SLATE_GRAY = new StandardColor("LightSlateGray", 119, 136, 153);
    public static final StandardColor LIGHT_SLATE_GREY = new StandardColor("LightSlateGrey", 119, 136, 153);
    public static final StandardColor LIGHT_STEEL_BLUE = new StandardColor("LightSteelBlue", 176, 196, 222);
    public static final StandardColor LIGHT_YELLOW = new StandardColor("LightYellow", 255, 255, 224);
    public static final StandardColor LIME_GREEN = new StandardColor("LimeGreen", 50, 205, 50);
    public static final StandardColor LINEN = new StandardColor("Linen", 250, 240, 230);
    public static final StandardColor STD_MAGENTA = new StandardColor("Magenta", 255, 000, 255);
    public static final StandardColor MAROON = new StandardColor("Maroon", 128, 000, 000);
    public static final StandardColor MEDIUM_AQUAMARINE = new StandardColor("MediumAquamarine", 102, 205, 170);
    public static final StandardColor MEDIUM_BLUE = new StandardColor("MediumBlue", 000, 000, 205);
    public static final StandardColor MEDIUM_ORCHID = new StandardColor("MediumOrchid", 186, 85, 211);
    public static final StandardColor MEDIUM_PURPLE = new StandardColor("MediumPurple", 147, 112, 219);
    public static final StandardColor MEDIUM_SEA_GREEN = new StandardColor("MediumSeaGreen", 60, 179, 113);
    public static final StandardColor MEDIUM_SLATE_BLUE = new StandardColor("MediumSlateBlue", 123, 104, 238);
    public static final StandardColor MEDIUM_SPRING_GREEN = new StandardColor("MediumSpringGreen", 000, 250, 154);
    public static final StandardColor MEDIUM_TURQUOISE = new StandardColor("MediumTurquoise", 72, 209, 204);
    public static final StandardColor MEDIUM_VIOLET_RED = new StandardColor("MediumVioletRed", 199, 21, 133);
    public static final StandardColor MIDNIGHT_BLUE = new StandardColor("MidnightBlue", 25, 25, 112);
    public static final StandardColor MINT_CREAM = new StandardColor("MintCream", 245, 255, 250);
    public static final StandardColor MISTY_ROSE = new StandardColor("MistyRose", 255, 228, 225);
    public static final StandardColor MOCCASIN = new StandardColor("Moccasin", 255, 228, 181);
    public static final StandardColor NAVAJO_WHITE = new StandardColor("NavajoWhite", 255, 222, 173);
    public static final StandardColor NAVY = new StandardColor("Navy", 000, 000, 128);
    public static final StandardColor OLD_LACE = new StandardColor("OldLace", 253, 245, 230);
    public static final StandardColor OLIVE = new StandardColor("Olive", 128, 128, 000);
    public static final StandardColor OLIVE_DRAB = new StandardColor("OliveDrab", 107, 142, 35);
    public static final StandardColor STD_ORANGE = new StandardColor("Orange", 255, 165, 000);
    public static final StandardColor ORANGE_RED = new StandardColor("OrangeRed", 255, 69, 000);
    public static final StandardColor ORCHID = new StandardColor("Orchid", 218, 112, 214);
    public static final StandardColor PALE_GOLDENROD = new StandardColor("PaleGoldenRod", 238, 232, 170);
    public static final StandardColor PALE_GREEN = new StandardColor("PaleGreen", 152, 251, 152);
    public static final StandardColor PALE_TURQUOISE = new StandardColor("PaleTurquoise", 175, 238, 238);
    public static final StandardColor PALE_VIOLET_RED = new StandardColor("PaleVioletRed", 219, 112, 147);
    public static final StandardColor PAPAYA_WHIP = new StandardColor("PapayaWhip", 255, 239, 213);
    public static final StandardColor PEACH_PUFF = new StandardColor("PeachPuff", 255, 218, 185);
    public static final StandardColor PERU = new StandardColor("Peru", 205, 133, 63);
    public static final StandardColor STD_PINK = new StandardColor("Pink", 255, 192, 203);
    public static final StandardColor PLUM = new StandardColor("Plum", 221, 160, 221);
    public static final StandardColor POWDER_BLUE = new StandardColor("PowderBlue", 176, 224, 230);
    public static final StandardColor PURPLE = new StandardColor("Purple", 128, 000, 128);
    public static final StandardColor STD_RED = new StandardColor("Red", 255, 000, 000);
    public static final StandardColor ROSY_BROWN = new StandardColor("RosyBrown", 188, 143, 143);
    public static final StandardColor ROYAL_BLUE = new StandardColor("RoyalBlue", 65, 105, 225);
    public static final StandardColor SADDLE_BROWN = new StandardColor("SaddleBrown", 139, 69, 19);
    public static final StandardColor SALMON = new StandardColor("Salmon", 250, 128, 114);
    public static final StandardColor SANDY_BROWN = new StandardColor("SandyBrown", 244, 164, 96);
    public static final StandardColor SEA_GREEN = new StandardColor("SeaGreen", 46, 139, 87);
    public static final StandardColor SEASHELL = new StandardColor("Seashell", 255, 245, 238);
    public static final StandardColor SIENNA = new StandardColor("Sienna", 160, 82, 45);
    public static final StandardColor SILVER = new StandardColor("Silver", 192, 192, 192);
    public static final StandardColor SKY_BLUE = new StandardColor("SkyBlue", 135, 206, 235);
    public static final StandardColor SLATE_BLUE = new StandardColor("SlateBlue", 106, 90, 205);
    public static final StandardColor SLATE_GRAY = new StandardColor("SlateGray", 112, 128, 144);
    public static final StandardColor SLATE_GREY = new StandardColor("SlateGrey", 112, 128, 144);
    public static final StandardColor SNOW = new StandardColor("Snow", 255, 250, 250);
    public static final StandardColor SPRING_GREEN = new StandardColor("SpringGreen", 000, 255, 127);
    public static final StandardColor STEEL_BLUE = new StandardColor("SteelBlue", 70, 130, 180);
    public static final StandardColor TAN = new StandardColor("Tan", 210, 180, 140);
    public static final StandardColor TEAL = new StandardColor("Teal", 000, 128, 128);
    public static final StandardColor THISTLE = new StandardColor("Thistle", 216, 191, 216);
    public static final StandardColor TOMATO = new StandardColor("Tomato", 255, 99, 71);
    public static final StandardColor TURQUOISE = new StandardColor("Turquoise", 64, 224, 208);
    public static final StandardColor VIOLET = new StandardColor("Violet", 238, 130, 238);
    public static final StandardColor WHEAT = new StandardColor("Wheat", 245, 222, 179);
    public static final StandardColor STD_WHITE = new StandardColor("White", 255, 255, 255);
    public static final StandardColor WHITE_SMOKE = new StandardColor("WhiteSmoke", 245, 245, 245);
    public static final StandardColor STD_YELLOW = new StandardColor("Yellow", 255, 255, 000);
    public static final StandardColor YELLOW_GREEN = new StandardColor("YellowGreen", 154, 205, 50);
    /**
     * TRANSPARENT and NONE share ARGB 0, which differs from STD_BLACK's alpha of 255. NONE is
     * built last, so both report "None".
     */
    public static final StandardColor TRANSPARENT = new StandardColor("Transparent", 000, 000, 000, 0);
    public static final StandardColor NONE = new StandardColor("None", 000, 000, 000, 0);

    // The former misspelled names may be stored in saved documents, so they still resolve.
    static {
        // These run after every constant is built, so the aliases point at existing instances.
        // Because registerUserColor is used, the aliases do not become the reverse-map names.
        registerUserColor("Cadet_Blue", CADET_BLUE);
        registerUserColor("LemonChiffron", LEMON_CHIFFON);
        registerUserColor("MediumOrchard", MEDIUM_ORCHID);
    }

    /**
     * Assigned after the constants and the static block, which is safe only because neither the
     * constructors nor registerUserColor logs.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(StandardColor.class);

}
