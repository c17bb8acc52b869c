/*
 * Implements the string.Merge ETL step: field and separator settings are decoded from the step's
 * JSON, and run collapses records that match on every other key into one record whose field holds
 * the distinct string values joined by the separator. buildPanel and savePanel show and store the
 * same two settings through step.json.
 */
package ambience
package etl
package string

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2

import java.util.regex.Pattern
import ambience.bson.BsonETL
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object Merge extends PanelBuilder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("string.Merge")
          
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; otherwise run is applied to the decoded Info.
    step.json.as[Merge.Info].left.map(error(step, _)).map(run)
    
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or invalid JSON falls back to empty settings, so the panel still renders.
    val info      = step.json.as[Merge.Info].toOption.getOrElse(Info())
    val field     = PanelItem.text("field", "Field", info.field)
    val separator = PanelItem.text("separator", "Separator", info.separator)
    Task(Panel(List(field, separator)))
  
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json): Task[Either[String, ETLStep]] = Task:
    results.as[Info]
           .left.map(_.message)
           .map(info => step.copy(json = info.asJson))
  
  case class Info(field: String = "", separator: String = "")
  
  // Records that are equal apart from `field` are reduced to one, with their `field` values merged.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from
      .groupBy(key(info.field))
      .flatMap { (grp: Observable[ETLRecord]) => grp.reduce {
        // The first record of each group is the accumulator; later records add only string values,
        // and other values are skipped.
        case (result, doc) => doc.get(info.field) match
          case Some(v: BsonString) => update(info, result, v)
          case _                   => result
      }}

  def key(field: String)(rec: ETLRecord): ETLRecord =
    rec - field
    
  def update(info: Info, doc: ETLRecord, value: BsonString): ETLRecord =
    BsonETL.get(doc, info.field) match
      case Some(v: BsonString) =>
        // Example: stored "b,a", separator ",", incoming "c" gives the set {a,b,c} and then
        // "a,b,c"; quoting makes the separator match literally rather than as a regex.
        val mergedSet = v.getValue.split(Pattern.quote(info.separator)).toSet + value.getValue
        val merged    = mergedSet.toList.sorted.mkString(info.separator)
        BsonETL.put(doc, info.field, BsonString(merged))
      // If the accumulator's value is not a string, the record is returned unchanged and the
      // incoming value is dropped.
      case _ => doc
