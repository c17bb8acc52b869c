/*
 * One test-case parameter held as three plain strings: name, in and value.
 */
package ambience.apieditor.testcase

final case class TestCaseParam(
  name  : String,
  in    : String,
  value : String,
)
