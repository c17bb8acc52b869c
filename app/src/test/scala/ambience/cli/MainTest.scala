package ambience.cli

/** The command-line start: runs a command by name and gives back its code; refuses a name `ambience.cli.commands` does not list. */
class MainTest extends munit.FunSuite {
  test("a known command runs with the rest of the arguments and returns its code; an unknown one is refused") {
    assertEquals(Main.run(List("execute-catalog-command")), 0)
    assertEquals(Main.run(List("execute-catalog-command", "no-such-command")), -1)
    assertEquals(Main.run(List("no-such-command")), 1)
  }
}
