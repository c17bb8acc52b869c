/*
 * A test-case request body pairing a type string with any circe Json value.
 */
package ambience.apieditor.testcase

import io.circe.Json

final case class TestCaseRequestBody(
  `type`               : String,
  value                : Json,
)
