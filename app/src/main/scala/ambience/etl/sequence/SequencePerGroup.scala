/*
 * Stamps each ETL record with a sequence number stored in a chosen field. The number advances
 * whenever the values of the group fields change from one record to the next. The step's JSON
 * decodes into Info, which build turns into a stream transform via run. buildPanel shows the same
 * four settings, and savePanel writes them back into the step.
 */
package ambience
package etl
package sequence

import ambience.bson._
import serverui._

import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson._

import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.reactive.Observable
import monix.eval.Task
import com.alvator.arch.LoggingHelper2
import panel.Panel

object SequencePerGroup extends PanelBuilder with LoggingHelper2 {
  final case class Info(
    field: String = "seq",
    groups: List[String] = Nil,
    start: Int = 1,
    step: Int = 1
  )

  val stepType = ETLStepType("sequence.PerGroup")

  def build(
    cxt: Builder.Context,
    step: ETLStep
  ): Either[BuildError, BsonFlow] = step
    .json
    .as[Info]
    .bimap(error(step), { info =>
      (from: Observable[ETLRecord]) =>
        run(info)(from)
    })

  def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] = {
    // Undecodable JSON falls back to Info defaults, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName = PanelItem.text("field", "Sequence Field", info.field)
    val groupName = PanelItem.textList("groups", "Group Fields", info.groups)
    val startField = PanelItem.integer("start", "Start", info.start)
    val stepField = PanelItem.integer("step", "Step", info.step)

    Task { Panel(List(fieldName, groupName, startField, stepField)) }
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(_.message, { info =>
        step.copy(json = info.asJson)
      })
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val field = info.field.trim
    val groups = info.groups.map(_.trim).filter(_.nonEmpty)
    // A blank field name or no non-blank group fields leaves the stream unchanged.
    if (field.nonEmpty && groups.nonEmpty) {
      // Starting one step early means the first record, whose key never equals the empty list,
      // gets exactly start; start 1 and step 1 give 1, then 2 at the next key change.
      var count = info.start - info.step
      var current: List[Option[BsonValue]] = Nil

      // The sequence number advances each time the group key differs from the previous record's
      from.map { doc =>
        // Keys compare only with the previous record, so keys A, B, A yield 1, 2, 3.
        val test = extract(groups, doc)
        if (test != current) {
          count += info.step
          current = test
        }
        BsonETL.put(doc, field, BsonInt32(count))
      }
    }
    else from
  }

  /**
   * A missing field gives None, so records lacking a group field share that position's value.
   */
  private def extract(
    groupFields: List[String],
    doc: ETLRecord
  ): List[Option[BsonValue]] = groupFields.map(doc.get[BsonValue])
}
