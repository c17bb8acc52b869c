/*
 * Checks that a stylesheet renders a rule's attributes and nested children, then a rule appended
 * from a list, in the order they were added.
 */
package com.alvator.css

import com.alvator.css.CSS._

class CSSTest extends munit.FunSuite {

  test("a stylesheet renders rules, attributes and nested children in the order they were added") {
    // The child beginning with a colon is joined straight onto its parent's selector (.a:hover),
    // and the other one with a space (.a .b).
    val rule = (Rule(".a") + color(red) + width(px(2))) & (Rule(":hover") + opacity(0.5)) & (Rule(".b") + zIndex(3))
    val sheet = Stylesheet() + rule ++ List(Rule(".c") + gridColumnEndSpan(2))
    assertEquals(render(sheet),
      """.a {
        |color: red;
        |width: 2px;
        |}
        |.a:hover {
        |opacity: 0.5;
        |}
        |.a .b {
        |z-index: 3;
        |}
        |.c {
        |grid-column-end: span 2;
        |}""".stripMargin)
  }
}
