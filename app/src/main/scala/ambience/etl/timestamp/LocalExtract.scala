/*
 * Runs an ETL step that reads a date-time from one record field and hands it, with the clock's
 * time zone and keys built from a prefix, to ExtractLogic to produce the updated record. The panel
 * methods move the Info settings between the step's JSON and a two-field form, and build decodes
 * that same JSON into the stream transform.
 */
package ambience
package etl
package timestamp

import com.alvator.arch.{Clock, Elixir}
import io.circe.generic.auto._
import io.circe.syntax._
import java.time.ZoneId
import monix.reactive.Observable
import org.bson.BsonDateTime

object LocalExtract extends serverui.PanelBuilder {
  val stepType = ETLStepType("timestamp.LocalExtract")

  case class Info(sourceField: String = "", destPrefix: String = "")

  override def buildPanel(
    cxt: serverui.PanelBuilder.Context,
    step: ETLStep
  ) = {
    // Fall back to empty settings when the step's JSON doesn't decode
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import serverui.PanelItem.text
    val fieldName = text("sourceField", "From Field", info.sourceField)
    val destPrefix = text("destPrefix", "To Field Prefix", info.destPrefix)
    monix.eval.Task(ambience.panel.Panel(fieldName :: destPrefix :: Nil))
  }

  override def savePanel(
    cxt: serverui.PanelBuilder.Context,
    step: ETLStep,
    results: io.circe.Json
  ) = monix.eval.Task {
    import cats.implicits._
    results.as[Info]
      .bimap(_.message, info => step.copy(json = info.asJson))
  }

  def augment(info: Info)(
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {

    // The zone is read once per call to augment, so every record in this stream uses the same
    // zone.
    val zoneId: ZoneId = Elixir.get[Clock].zoneId
    val keys = ExtractLogic.keys(info.destPrefix)

    // Records without a date-time in the source field pass through unchanged
    def augment(doc: ETLRecord): ETLRecord = {
      val bdt: Option[BsonDateTime] =
        doc.get(info.sourceField)

      bdt
        .map(ExtractLogic(doc, keys, _, zoneId))
        .getOrElse(doc)

    }

    from.map(augment)
  }

  override def build(cxt: Builder.Context, step: ETLStep) = {
    import cats.implicits._
    // A decode failure becomes error(step, _) in place of a transform; on success the result is
    // augment with the decoded Info already applied.
    step.json.as[Info]
      .bimap(error(step, _), info => augment(info) _)
  }
}
