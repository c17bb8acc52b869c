/*
 * Checks ETLChainSet's JSON reading and writing without the running program. It covers the
 * defaults for missing fields, read failures on a missing required step field or on text that is
 * not JSON, and the extended-JSON date forms that getLastModified accepts.
 */
package ambience.etl

import io.circe.Json
import io.circe.parser.parse

class ETLChainSetTest extends munit.FunSuite {

  test("a chain set is read from JSON with its missing fields defaulted and written back") {
    val stored = """{
      "_id": "cs1", "name": "Imports",
      "chains": {
        "load": {"name": "load", "steps": [
          {"stepType": {"id": "json-reader"}, "name": "Read", "description": "", "icon": "fa-file",
           "color": "blue", "json": {"field": "data"}}
        ]}
      }
    }"""
    // The text omits enabled, workgroups, access, group and testInput, which read as true, Nil,
    // Access.empty, "" and an empty Vector.
    val cs = ETLChainSet.fromJsonString(stored).get

    assertEquals(cs.enabled, true)
    assertEquals(cs.workgroups, Nil)
    assertEquals(cs.access, Access.empty)
    val chain = cs.chains("load")
    assertEquals(chain.group, "")
    assertEquals(chain.testInput, Vector.empty)
    assertEquals(chain.steps.map(s => (s.stepType, s.json, s.disabled)),
      Vector((ETLStepType("json-reader"), Json.obj("field" -> Json.fromString("data")), false)))

    // Writing with asJson and reading back gives an equal chain set, so the filled-in defaults
    // survive the round trip.
    assertEquals(ETLChainSet.fromJson(ETLChainSet.asJson(cs)).get, cs)
  }

  test("a step missing a required field, or text that is not JSON, fails to read") {
    // The step lacks "description", and that alone makes the read fail.
    val noDescription = """{"chains": {"c": {"steps": [{"stepType": {"id": "x"}, "name": "n", "icon": "", "color": "", "json": {}}]}}}"""
    assert(ETLChainSet.fromJsonString(noDescription).isFailure)
    assert(ETLChainSet.fromJsonString("{not json").isFailure)
  }

  test("lastModified is read from each extended JSON date form, with lastModifiedBy defaulting to empty") {
    // In the s-interpolator "$$" yields a single "$", so the key is "$date". The by argument
    // appends a trailing field to the object.
    def lm(date: String, by: String = "") = ETLChainSet.getLastModified(parse(s"""{"lastModified": {"$$date": $date} $by}""").toOption.get)

    assertEquals(lm("1500", """, "lastModifiedBy": "ann""""), Some(ETLChainSet.LastModified(1500L, "ann")))
    assertEquals(lm("""{"$numberLong": "1500"}"""), Some(ETLChainSet.LastModified(1500L, "")))
    // 1.5 seconds after the epoch is 1500 milliseconds, the same value as the two numeric forms.
    assertEquals(lm("\"1970-01-01T00:00:01.5Z\""), Some(ETLChainSet.LastModified(1500L, "")))
    assertEquals(ETLChainSet.getLastModified(Json.obj()), None)
  }
}
