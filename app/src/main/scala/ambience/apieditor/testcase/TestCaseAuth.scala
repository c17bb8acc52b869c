/*
 * Pairs an auth entry name with its value, as listed under a test case's security field.
 */
package ambience.apieditor.testcase

final case class TestCaseAuth(
  name:  String,
  value: String
)
