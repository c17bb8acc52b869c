/*
 * Dispatches a named sub-command. With no arguments it lists this object's own commands map, which
 * is empty, and returns 0. Otherwise it looks up the first argument in CommandProcessor.commands
 * and passes the rest as parameters.
 */
package ambience
package datacatalog
package cli

import ambience.cli.CommandProcessor

object RunCatalogFunction extends CommandProcessor {
  override def name: String = "execute-catalog-command"
  override def help: String = "Runs a Data Catalog Module related command"
  override def usage = s"execute-catalog-command <command> [<param-1> <param-2> ...]"

  val commands: Map[String, CommandProcessor] = Map()

  override def main(args: Seq[String]): Int =
    args.toList match {
      case Nil => {
        println("Available commands for execute-catalog-function: ")
        // Entries are listed in key order.
        commands.toList sortBy(_._1) foreach { cp => println(s"execute-catalog-command  ${cp._2.name} - ${cp._2.help}") }
        0
      }

      case command :: params => CommandProcessor.commands.get(command) match {
        // An unknown command is reported on stderr and exits with -1.
        case None => System.err.println(s"Command $command not found"); -1
        case Some(cp) => cp.main(params)
      }
    }
}
