package ambience.etl
package csv

import java.io.File

import com.alvator.arch.{Elixir, SystemConfig}

import scala.jdk.CollectionConverters._

/** The csv steps: the definition of a CSV source. */
object CSVCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(CSVDefinition)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.csv", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  /** The folders whose CSV files the panel offers: `elixir.data.csv.readable`. */
  def CSVReadable(): List[File] =
    Elixir.get[SystemConfig].config.getStringList("elixir.data.csv.readable").asScala.map(new File(_).getCanonicalFile).toList
}
