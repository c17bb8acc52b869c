/*
 * A test-case response whose status code, type, Json value and string header map are each
 * optional, defaulting to None.
 */
package ambience.apieditor.testcase

import io.circe.Json

final case class TestCaseResponse(
  statusCode: Option[Int]              = None,
  `type`    : Option[String]           = None,
  value     : Option[Json]             = None,
  headers   : Option[Map[String, String]] = None,
)
