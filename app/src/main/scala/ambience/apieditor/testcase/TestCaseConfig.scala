/*
 * Optional timeout and run-in-sequence settings for a test case, both defaulting to None.
 */
package ambience.apieditor.testcase

final case class TestCaseConfig(
  timeout       : Option[Int]     = None,
  runInSequence : Option[Boolean] = None,
)
