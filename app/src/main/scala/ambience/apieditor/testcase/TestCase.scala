/*
 * Holds one request test case: where to send it, what to send, and the response expected back.
 */
package ambience.apieditor.testcase

final case class TestCase(
  server:       String,
  path:         String,
  method:       String,
  parameters:   Option[List[TestCaseParam]]       = None,
  requestBody:  Option[TestCaseRequestBody]       = None,
  response:     TestCaseResponse,
  security:     Option[List[TestCaseAuth]]        = None,
  enabled:      Option[Boolean]                   = None
)
