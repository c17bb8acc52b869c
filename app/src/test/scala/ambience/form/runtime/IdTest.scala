/*
 * Checks that an id string parses into indexed nesting segments plus a leaf, prints back
 * unchanged, and yields a JSON path that a circe cursor replays to reach the value.
 */
package ambience.form.runtime

import io.circe.parser.parse

class IdTest extends munit.FunSuite {
  test("a repeated field's name reads as its nesting and leaf, writes back the same, and leads to its value") {
    val id = Id("items@1/parts.sub@0/qty")
    assertEquals(id, Id(List(Id.Nested("items", 1), Id.Nested("parts.sub", 0)), "qty"))
    assertEquals(id.toString, "items@1/parts.sub@0/qty")
    // a segment without an index is dropped
    assertEquals(Id("x/items@1/qty"), Id("items@1/qty"))

    val path = Id.buildJsonPath(id)
    // Dots split a segment name and each index follows its name, so parts.sub@0 gives parts, sub,
    // 0.
    assertEquals(path.fields, List("items", "1", "parts", "sub", "0", "qty"))
    val json = parse("""{"items":[{},{"parts":{"sub":[{"qty":7}]}}]}""").toOption.get
    assertEquals(json.hcursor.replay(path.revOps).as[Int], Right(7))
  }
}
