/*
 * Checks that the relaxed BSON date codec reads back what it writes and also decodes a `$date`
 * given as an ISO-8601 string.
 */
package ambience.bson

import io.circe.Json
import io.circe.syntax.*

import ambience.bson.relaxed.*

class RelaxedTest extends munit.FunSuite {

  test("a date written by the relaxed encoder reads back, and an ISO string date is read too") {
    val json = BDateTime(1500L).asJson
    assertEquals(json.as[BDateTime], Right(BDateTime(1500L)))
    // 1500 milliseconds after the epoch is one and a half seconds, hence the `.5Z` fraction in the
    // string form.
    assertEquals(Json.obj("$date" -> Json.fromString("1970-01-01T00:00:01.5Z")).as[BDateTime], Right(BDateTime(1500L)))
  }
}
