/*
 * Numbers records with a per-group counter written into a configured field, restarting whenever
 * the group-field values differ from those of the previous record. build decodes the step's JSON
 * into Info and supplies run as the flow, while buildPanel and savePanel turn Info into UI items
 * and back into step JSON.
 */
package ambience
package etl
package sequence

import ambience.bson.BsonETL
import panel.Panel
import serverui._

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonValue}

object SequencePerRecordPerGroup extends PanelBuilder with LoggingHelper2 {

  /** Build from config */

  val stepType = ETLStepType ("sequence.PerRecordPerGroup")
  
  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as [Info].bimap (err => error (step, err), info => run (info))

  final case class Info (field: String = "seq", groups: List [String]= Nil, start: Int = 1, step: Int = 1)

  /**
   * Build panel for ui
   */
  def buildPanel (cxt: PanelBuilder.Context, step: ETLStep): Task [Panel] = {
    // Unreadable JSON falls back to the defaults: field "seq", no groups, start 1, step 1.
    val info = step.json.as [Info].toOption.getOrElse (Info())
    val fieldName = PanelItem.text ("field", "Sequence Field", info.field)
    val groupName = PanelItem.textList ("groups", "Group Fields", info.groups)
    val start = PanelItem.integer ("start", "Start", info.start)
    val stepItem = PanelItem.integer ("step", "Step", info.step)

    Task (Panel (List (fieldName, groupName, start, stepItem)))
  }

  /**
   * Interpret the results from ui and create a new step from it
   */
  def savePanel (cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task (
      results.as [Info].bimap (_.message, info => step.copy (json = info.asJson))
    )

  /** Numbers records, restarting whenever the values of the group fields change from the previous record */
  def run (info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val field = info.field.trim
    val groups = info.groups.map (_.trim).filter (_.nonEmpty)
    // With a blank field or no non-blank group names, records pass through unnumbered.
    if (field.nonEmpty && groups.nonEmpty) {
      // Begins one step below start so the first increment yields start.
      var count = info.start - info.step
      var current = List.empty [Option [BsonValue]]
      from.map { doc =>
        val test = extract (groups, doc)
        // Only the previous record is compared, so groups A, A, B, A with start 1 and step 1 get
        // 1, 2, 1, 1.
        if (test != current) {
          count = info.start - info.step
          current = test
        }
        count += info.step
        BsonETL.put (doc, field, BsonInt32 (count))
      }
    }
    else from
  }

  /**
   * Yields one Option per group field, in configured order.
   */
  private def extract (groupFields: List [String], doc: ETLRecord): List[Option[BsonValue]] = groupFields.map (g => doc.get [BsonValue] (g))
}
