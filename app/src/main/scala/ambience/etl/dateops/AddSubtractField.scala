/*
 * Adds or subtracts a period to a date held in a string field of each record, building that period
 * from integer fields of the same record. The panel methods convert a step's JSON settings to and
 * from Info, and build decodes Info before wiring run into the record stream. For each record,
 * getAdjustment reads the year, month and day fields through getInt, then the date is parsed,
 * shifted, reformatted and written back.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits.*
import com.alvator.arch.LogMessage.Debug
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.*
import org.bson.BsonInt32
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.time.Period

/**
  * Add or subtract a period to a date field. The period is built from the values of the year,
  * month & day fields of the record.
  */
object AddSubtractField extends PanelBuilder:
  val stepType = ETLStepType("date.Add-SubtractField")

  case class Info(
      sourceField:  String = "",
      op:           String = "Add",
      year:         String = "",
      month:        String = "",
      day:          String = "",
      destField:    String = ""
  )

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Unreadable step JSON falls back to an empty Info with "Add" preselected, so the panel still
    // opens.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val fieldName   = PanelItem.text("sourceField", label = "Date Field", value = info.sourceField)
    val operation   = PanelItem.select("op", label = "Operation", Json.fromString(info.op), selectChoices)
    val year        = PanelItem.text("year", label = "Years Field", info.year)
    val month       = PanelItem.text("month", label = "Months Field", info.month)
    val day         = PanelItem.text("day", label = "Days Field", info.day)
    val destination = PanelItem.text("destField", label = "Output Field", info.destField)

    Task(Panel(List(fieldName, operation, year, month, day, destination)))
  end buildPanel

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes a Left holding its message; on success the step's JSON is
    // replaced by the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a build error; otherwise run is partially applied to give the
    // flow.
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt, info)(_)
      )

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val column       = info.sourceField.trim
    val dest         = info.destField.trim
    val adjustment   = getAdjustment(cxt, info)
    from.mapEval(run(column, dest, adjustment))
  end run

  /**
   * Records are left unchanged when the source field is absent or its value fails to parse as a
   * date.
   */
  def run(column: String, dest: String, adjustment: ETLRecord => Task[Period])(record: ETLRecord): Task[ETLRecord] =
    val source = record.get[BsonString](column).map(_.getValue)

    val result = for
      period <- adjustment(record)
      result <- Task(
        source
          .flatMap(DateUtil.maybeParse)
          .map(_.plus(period))
          .map(DateUtil.df.format)
      )
    yield result

    result.map {
      // A blank destination means the shifted date overwrites the source field.
      case Some(value) if dest.nonEmpty => BsonETL.put(record, dest, BsonString(value))
      case Some(value)                  => BsonETL.put(record, column, BsonString(value))
      case None                         => record
    }
  end run

  /**
   * Example: op "Subtract", the year field holds 1, month is blank and the day field holds 10.
   * This gives Period.of(1, 0, 10) negated, so one year and ten days are taken off.
   */
  def getAdjustment(cxt: Context, info: Info)(doc: ETLRecord): Task[Period] =
    val raw = for
      year  <- getInt(cxt, info.year, doc)
      month <- getInt(cxt, info.month, doc)
      day   <- getInt(cxt, info.day, doc)
    yield Period.of(year, month, day)

    // Only the exact string "Subtract" negates; any other op value adds.
    if info.op == "Subtract" then raw.map(_.negated) else raw
  end getAdjustment

  def getInt(cxt: Context, field: String, doc: ETLRecord): Task[Int] =
    // A blank field name counts as zero without reading the record.
    if field.isEmpty then Task.now(0)
    else
      BsonETL.get(doc, field) match
        case Some(i: BsonInt32) => Task.now(i.getValue)
        // Any value other than a 32-bit integer, including a missing one or a 64-bit integer, is
        // logged at debug level and counts as zero.
        case x                  => cxt.logT(Debug(s"Expected integer field $field, got $x")).as(0)

  val ops          = Array("Add", "Subtract")
  val selectChoices = ops.toList.map(k => SelectChoice(k, Json.fromString(k)))
end AddSubtractField
