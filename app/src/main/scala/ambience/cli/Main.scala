package ambience.cli

/**
 * The command-line start: with no argument it lists the commands (`CommandProcessor.commands`) with their help and
 * usage; otherwise it runs the named command with the rest of the arguments and exits with its code.
 */
object Main {
  def main(args: Array[String]): Unit = sys.exit(run(args.toList))

  def run(args: List[String]): Int = args match {
    case Nil =>
      CommandProcessor.commands.values.toList.sortBy(_.name).foreach(cp => println(s"${cp.name} - ${cp.help}\n    ${cp.usage}"))
      0
    case name :: params => CommandProcessor.commands.get(name) match {
      case Some(cp) => cp.main(params)
      case None     => System.err.println(s"Unknown command $name"); 1
    }
  }
}
