package ambience.cli

import com.typesafe.config.ConfigFactory

import scala.jdk.CollectionConverters._

/** A command of the command line: its name, one-line help, usage and what it does with its arguments (exit code back). */
trait CommandProcessor {
  def name: String
  def help: String
  def usage: String
  def main(args: Seq[String]): Int
}

object CommandProcessor {
  /** The commands by name: the objects listed in `ambience.cli.commands` in reference.conf. */
  lazy val commands: Map[String, CommandProcessor] =
    ConfigFactory.load().getStringList("ambience.cli.commands").asScala.toList.map { cls =>
      val cp = Class.forName(cls + "$").getField("MODULE$").get(null).asInstanceOf[CommandProcessor]
      cp.name -> cp
    }.toMap
}
