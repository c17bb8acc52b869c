package ambience.datacatalog.cli

/** The execute-catalog-command command: dispatches to the configured commands by name. */
class RunCatalogFunctionTest extends munit.FunSuite {
  test("a configured command is run with the remaining arguments; an unknown one gives -1") {
    assertEquals(RunCatalogFunction.main(List("execute-catalog-command")), 0)
    assertEquals(RunCatalogFunction.main(List("no-such-command", "x")), -1)
  }
}
