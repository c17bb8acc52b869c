/*
 * Checks colour parsing from hex and rgb() text, conversion from HSL, and the dark-or-light font
 * choice.
 */
package com.alvator.ui

class ColorTest extends munit.FunSuite {

  test("colours parse from hex and rgb() text, convert from HSL, and pick a readable font") {
    // Three-digit hex doubles each digit: F, 8 and 0 become FF, 88 and 00, that is 255, 136 and 0.
    assertEquals(Color("#F80").map(c => (c.red, c.green, c.blue)), Some((255, 136, 0)))
    assertEquals(Color("#0a141e").map(_.toRgbString), Some("rgb(10,20,30)"))
    assertEquals(Color("rgb(10, 20, 30)").map(_.toHexString), Some("#0A141E"))
    assertEquals(Color("rgb(10, 20)"), None)
    assertEquals(Color("red"), None)

    assertEquals(HslColor(0, 1, 0.5).toHexString, "#FF0000")
    assertEquals(HslColor(2d / 3, 1, 0.5).toHexString, "#0000FF")
    // Zero saturation at lightness 0.5 gives 127.5 of 255 for each channel, written as 80, that is
    // 128.
    assertEquals(HslColor(0, 0, 0.5).toHexString, "#808080")

    assertEquals(RgbColor(255, 255, 255).darkOrLightInverse("dark", "light"), "dark")
    assertEquals(RgbColor(0, 0, 128).darkOrLightInverse("dark", "light"), "light")
  }

  test("a hex colour with non-hex digits or a wrong number of digits does not parse") {
    assertEquals(Color("#GGHHII"), None)
    assertEquals(Color("#12345"), None)
    assertEquals(Color("#"), None)
    assertEquals(Color("#000").map(_.toHexString), Some("#000000"))
  }
}
