/*
 * Turns client-supplied JSON into a StepSequence by accepting an optional value, a single value or
 * an array, then folding the elements in order. Objects holding the inject key are deep-merged
 * into etlInjection, other objects are appended to steps, and non-objects are dropped. Any object
 * with a disallowed "$" key, at any object depth, is skipped first.
 */
package ambience.datasets

import scala.jdk.CollectionConverters._

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import io.circe.{Json, JsonObject}

import ambience.etl.{ EmptyJsonArray, EmptyJsonObject }

final case class StepSequence(
  etlInjection: Json = EmptyJsonObject,
  steps: Vector[Json] = Vector.empty,
)
object StepSequence extends LoggingHelper2 {
  val InjectKey = "$elx-etl-inject"

  def build(optJson: Option[Json]): StepSequence =  build(optJson.getOrElse(EmptyJsonArray))
  /**
   * A non-array value becomes a one-element vector.
   */
  def build(json: Json): StepSequence =  build(json.asArray.getOrElse(Vector(json)))
  def build(steps: Seq[Json]): StepSequence = steps.foldLeft(StepSequence()) {
    case (ss, json) => if (isBad(json)) ss else combine(ss, json)
  }
  def combine(ss: StepSequence, json: Json): StepSequence = json.asObject.map { obj =>
    obj(InjectKey) match {
      // On conflicting keys, later injections win.
      case Some(value) => ss.copy(etlInjection = ss.etlInjection.deepMerge(value))
      case None => ss.copy(steps = ss.steps :+ json)
    }
  }.getOrElse(ss)

  def isBad(json: Json): Boolean = json.asObject.exists(isBad)
  /**
   * Recurses into nested object values.
   */
  def isBad(obj: JsonObject): Boolean = obj.keys
    .filter(_.startsWith("$"))
    .exists(BadCommands.contains) || obj.toIterable.flatMap(_._2.asObject).toList.exists(isBad)

  lazy val BadCommands: Set[String] = {
    val disallowed = Elixir.get[Config]
    .getStringList("ambience.datasets.disallowed-client-aggregations").asScala
    // Prefixes each configured name, so "out" becomes "$out".
    val ret = disallowed.toSet.map((s: String) => s"$$$s")
    log.info(s"Disallowed Client Aggregations: ${ret.toList.sorted}")
    ret
  }
}
