package ambience
package etl
package config

import scala.jdk.CollectionConverters._
import scala.util.Try

import com.alvator.arch.Elixir
import com.typesafe.config.Config

/** The config steps: configuration values and chain state read into records, state written from them. */
object ConfigCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(ReadConfigString, ReadConfigInt, ReadConfigLong, ReadConfigBoolean, ReadConfigObject, ReadState, WriteState)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.config", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  /** The keys `ambience.etl.config.readable` lists, with the keys under them; none when it is absent. */
  def readable: List[String] =
    Try(Elixir.get[Config].getStringList("ambience.etl.config.readable").asScala.toList).getOrElse(Nil)

  /** Whether a chain may read the configuration key. */
  def canRead(key: String): Boolean =
    key.nonEmpty && readable.exists(r => key == r || key.startsWith(r + "."))
}
