/*
 * Maps named web colours to their red, green and blue components, and turns a name into a hex
 * string, an AWT Color or the table entry itself. All holds the table as ColorName entries, and
 * AllMap indexes it by lower-cased name. Every lookup lowercases its argument before reading
 * AllMap, so matching ignores case: "AliceBlue", "aliceblue" and "ALICEBLUE" all find the same
 * entry. Each ColorName packs its three components into one 24-bit int, and both the hex string
 * and the AWT Color are built from that int. A name not in the table gives None rather than an
 * error.
 */
package ambience
package util

import java.awt.Color

/**
 * The vals run in the order written when the object is first used, so All is filled before AllMap
 * reads it. No lookup can run before both are ready.
 */
object WebColor {
  /**
   * Reads the entry's hexString, so "Navy" gives Some("#000080") and an unknown name gives None. A
   * null name throws from toLowerCase before the map is read.
   */
  def lookupHexString(name: String): Option[String] = AllMap.get(name.toLowerCase).map(_.hexString)
  /**
   * Builds a new java.awt.Color from the packed int on each call. That constructor reads red,
   * green and blue from bits 16–23, 8–15 and 0–7 and makes the colour fully opaque.
   */
  def lookupAWT(name: String): Option[Color] = AllMap.get(name.toLowerCase).map(c => new Color(c.rgb))
  /**
   * Returns the stored ColorName itself, whose name keeps the mixed case it has in All, whatever
   * case the caller used.
   */
  def lookup(name: String): Option[WebColor.ColorName] = AllMap.get(name.toLowerCase)
  /**
   * The public table in declared order, for callers that want to list every colour.
   */
  val All: List[ColorName] = {
    // Aqua and Cyan, and Fuchsia and Magenta, share the same components but keep separate entries.
    // Lookups go through AllMap, so the order of this list does not affect them.
    List(
      ColorName("AliceBlue", 240, 248, 255),
      ColorName("AntiqueWhite", 250, 235, 215),
      ColorName("Aqua", 0, 255, 255),
      ColorName("Aquamarine", 127, 255, 212),
      ColorName("Azure", 240, 255, 255),
      ColorName("Beige", 245, 245, 220),
      ColorName("Bisque", 255, 228, 196),
      ColorName("Black", 0, 0, 0),
      ColorName("BlanchedAlmond", 255, 235, 205),
      ColorName("Blue", 0, 0, 255),
      ColorName("BlueViolet", 138, 43, 226),
      ColorName("Brown", 165, 42, 42),
      ColorName("BurlyWood", 222, 184, 135),
      ColorName("CadetBlue", 95, 158, 160),
      ColorName("Chartreuse", 127, 255, 0),
      ColorName("Chocolate", 210, 105, 30),
      ColorName("Coral", 255, 127, 80),
      ColorName("CornflowerBlue", 100, 149, 237),
      ColorName("Cornsilk", 255, 248, 220),
      ColorName("Crimson", 220, 20, 60),
      ColorName("Cyan", 0, 255, 255),
      ColorName("DarkBlue", 0, 0, 139),
      ColorName("DarkCyan", 0, 139, 139),
      ColorName("DarkGoldenRod", 184, 134, 11),
      ColorName("DarkGray", 169, 169, 169),
      ColorName("DarkGreen", 0, 100, 0),
      ColorName("DarkKhaki", 189, 183, 107),
      ColorName("DarkMagenta", 139, 0, 139),
      ColorName("DarkOliveGreen", 85, 107, 47),
      ColorName("DarkOrange", 255, 140, 0),
      ColorName("DarkOrchid", 153, 50, 204),
      ColorName("DarkRed", 139, 0, 0),
      ColorName("DarkSalmon", 233, 150, 122),
      ColorName("DarkSeaGreen", 143, 188, 143),
      ColorName("DarkSlateBlue", 72, 61, 139),
      ColorName("DarkSlateGray", 47, 79, 79),
      ColorName("DarkTurquoise", 0, 206, 209),
      ColorName("DarkViolet", 148, 0, 211),
      ColorName("DeepPink", 255, 20, 147),
      ColorName("DeepSkyBlue", 0, 191, 255),
      ColorName("DimGray", 105, 105, 105),
      ColorName("DodgerBlue", 30, 144, 255),
      ColorName("FireBrick", 178, 34, 34),
      ColorName("FloralWhite", 255, 250, 240),
      ColorName("ForestGreen", 34, 139, 34),
      ColorName("Fuchsia", 255, 0, 255),
      ColorName("Gainsboro", 220, 220, 220),
      ColorName("GhostWhite", 248, 248, 255),
      ColorName("Gold", 255, 215, 0),
      ColorName("GoldenRod", 218, 165, 32),
      ColorName("Gray", 128, 128, 128),
      ColorName("Green", 0, 128, 0),
      ColorName("GreenYellow", 173, 255, 47),
      ColorName("HoneyDew", 240, 255, 240),
      ColorName("HotPink", 255, 105, 180),
      ColorName("IndianRed", 205, 92, 92),
      ColorName("Indigo", 75, 0, 130),
      ColorName("Ivory", 255, 255, 240),
      ColorName("Khaki", 240, 230, 140),
      ColorName("Lavender", 230, 230, 250),
      ColorName("LavenderBlush", 255, 240, 245),
      ColorName("LawnGreen", 124, 252, 0),
      ColorName("LemonChiffon", 255, 250, 205),
      ColorName("LightBlue", 173, 216, 230),
      ColorName("LightCoral", 240, 128, 128),
      ColorName("LightCyan", 224, 255, 255),
      ColorName("LightGoldenRodYellow", 250, 250, 210),
      ColorName("LightGray", 211, 211, 211),
      ColorName("LightGreen", 144, 238, 144),
      ColorName("LightPink", 255, 182, 193),
      ColorName("LightSalmon", 255, 160, 122),
      ColorName("LightSeaGreen", 32, 178, 170),
      ColorName("LightSkyBlue", 135, 206, 250),
      ColorName("LightSlateGray", 119, 136, 153),
      ColorName("LightSteelBlue", 176, 196, 222),
      ColorName("LightYellow", 255, 255, 224),
      ColorName("Lime", 0, 255, 0),
      ColorName("LimeGreen", 50, 205, 50),
      ColorName("Linen", 250, 240, 230),
      ColorName("Magenta", 255, 0, 255),
      ColorName("Maroon", 128, 0, 0),
      ColorName("MediumAquaMarine", 102, 205, 170),
      ColorName("MediumBlue", 0, 0, 205),
      ColorName("MediumOrchid", 186, 85, 211),
      ColorName("MediumPurple", 147, 112, 219),
      ColorName("MediumSeaGreen", 60, 179, 113),
      ColorName("MediumSlateBlue", 123, 104, 238),
      ColorName("MediumSpringGreen", 0, 250, 154),
      ColorName("MediumTurquoise", 72, 209, 204),
      ColorName("MediumVioletRed", 199, 21, 133),
      ColorName("MidnightBlue", 25, 25, 112),
      ColorName("MintCream", 245, 255, 250),
      ColorName("MistyRose", 255, 228, 225),
      ColorName("Moccasin", 255, 228, 181),
      ColorName("NavajoWhite", 255, 222, 173),
      ColorName("Navy", 0, 0, 128),
      ColorName("OldLace", 253, 245, 230),
      ColorName("Olive", 128, 128, 0),
      ColorName("OliveDrab", 107, 142, 35),
      ColorName("Orange", 255, 165, 0),
      ColorName("OrangeRed", 255, 69, 0),
      ColorName("Orchid", 218, 112, 214),
      ColorName("PaleGoldenRod", 238, 232, 170),
      ColorName("PaleGreen", 152, 251, 152),
      ColorName("PaleTurquoise", 175, 238, 238),
      ColorName("PaleVioletRed", 219, 112, 147),
      ColorName("PapayaWhip", 255, 239, 213),
      ColorName("PeachPuff", 255, 218, 185),
      ColorName("Peru", 205, 133, 63),
      ColorName("Pink", 255, 192, 203),
      ColorName("Plum", 221, 160, 221),
      ColorName("PowderBlue", 176, 224, 230),
      ColorName("Purple", 128, 0, 128),
      ColorName("Red", 255, 0, 0),
      ColorName("RosyBrown", 188, 143, 143),
      ColorName("RoyalBlue", 65, 105, 225),
      ColorName("SaddleBrown", 139, 69, 19),
      ColorName("Salmon", 250, 128, 114),
      ColorName("SandyBrown", 244, 164, 96),
      ColorName("SeaGreen", 46, 139, 87),
      ColorName("SeaShell", 255, 245, 238),
      ColorName("Sienna", 160, 82, 45),
      ColorName("Silver", 192, 192, 192),
      ColorName("SkyBlue", 135, 206, 235),
      ColorName("SlateBlue", 106, 90, 205),
      ColorName("SlateGray", 112, 128, 144),
      ColorName("Snow", 255, 250, 250),
      ColorName("SpringGreen", 0, 255, 127),
      ColorName("SteelBlue", 70, 130, 180),
      ColorName("Tan", 210, 180, 140),
      ColorName("Teal", 0, 128, 128),
      ColorName("Thistle", 216, 191, 216),
      ColorName("Tomato", 255, 99, 71),
      ColorName("Turquoise", 64, 224, 208),
      ColorName("Violet", 238, 130, 238),
      ColorName("Wheat", 245, 222, 179),
      ColorName("White", 255, 255, 255),
      ColorName("WhiteSmoke", 245, 245, 245),
      ColorName("Yellow", 255, 255, 0),
      ColorName("YellowGreen", 154, 205, 50)
    )
  }
  /**
   * Each component is expected to lie in 0–255. Nothing here checks that range, and the packing
   * and hex code rely on it.
   */
  case class ColorName(name: String, r: Int, g: Int, b: Int) {
    /**
     * Puts red in bits 16–23, green in 8–15 and blue in 0–7. Coral (255, 127, 80) gives 16711680 +
     * 32512 + 80 = 16744272. Addition matches a bitwise OR only while each component fits in one
     * byte.
     */
    val rgb: Int = (r << 16) + (g << 8) + b
    /**
     * The zero padding keeps six digits when red is zero. Navy packs to 128 and gives "#000080",
     * not "#80", and Coral gives "#ff7f50".
     */
    def hexString: String = "#" + "%06x".format(rgb)
  }
  /**
   * Keys are lower-cased so the lookups above match any case. If two names lowercased to the same
   * key, toMap would keep the later entry. This val must stay below All, because moving it above
   * All would map over a list that is not yet set.
   */
  val AllMap: Predef.Map[String, ColorName] = All.map { c => (c.name.toLowerCase, c) }.toMap
}
