/*
 * Checks the character iterator over styled RTF text against the CharacterIterator contract: DONE
 * at the ends and on empty text, and run limits that end where an attribute value changes.
 * twoSizes builds the six characters "small " followed by "BIG", so index 6 is where the font size
 * changes.
 */
package com.alvator.rtf

import java.awt.font.TextAttribute
import java.text.{AttributedString, CharacterIterator}
import java.text.AttributedCharacterIterator.Attribute

/** The iterator over the RTF text gathered for drawing (ACS), as the text layout classes read it. */
class ACITest extends munit.FunSuite {

  /** "small " in 10 points, then "BIG" in 20 points, both SansSerif. */
  private def twoSizes: ACS = {
    def attrs(size: Float) = {
      val m = new java.util.HashMap[Attribute, Object]
      m.put(TextAttribute.FAMILY, "SansSerif")
      m.put(TextAttribute.SIZE, java.lang.Float.valueOf(size))
      m
    }
    val acs = new ACS
    acs.add("small ", attrs(10f))
    acs.add("BIG", attrs(20f))
    acs
  }

  test("first, last and current give DONE on empty text and at the end, rather than throwing") {
    val empty = new ACS().getIterator
    assertEquals(empty.first(), CharacterIterator.DONE)
    assertEquals(empty.last(), CharacterIterator.DONE)
    assertEquals(empty.current(), CharacterIterator.DONE)
    val it = twoSizes.getIterator
    it.setIndex(it.getEndIndex)
    assertEquals(it.current(), CharacterIterator.DONE)
    it.setIndex(it.getEndIndex - 1)
    // From the last character, next moves past the end and returns DONE, and current then stays at
    // DONE.
    assertEquals(it.next(), CharacterIterator.DONE)
    assertEquals(it.current(), CharacterIterator.DONE)
  }

  test("a change in one attribute's value ends its run, so a copy of the text keeps the later chunk's font size") {
    val it = twoSizes.getIterator
    // Indices 0 to 5 hold the size-10 text, so the SIZE run ends at 6; index 7 of the copy lies
    // inside the size-20 chunk.
    assertEquals(it.getRunLimit(TextAttribute.SIZE), 6)
    val copy = new AttributedString(twoSizes.getIterator).getIterator
    copy.setIndex(7)
    assertEquals(copy.getAttribute(TextAttribute.SIZE), java.lang.Float.valueOf(20f))
  }

  test("the run over a set of attributes ends where one of their values changes, though the keys stay the same") {
    val it = twoSizes.getIterator
    assertEquals(it.getRunLimit(java.util.Set.of(TextAttribute.FAMILY, TextAttribute.SIZE)), 6)
  }
}
