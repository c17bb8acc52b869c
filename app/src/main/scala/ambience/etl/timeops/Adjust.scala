/*
 * Defines an ETL step that sets the hour, minute and second of a time string in each record, with
 * each of the three optional. The panel methods read and write the step's settings as an Info held
 * in the step's JSON. build decodes that Info and checks the numbers through buildHMS. It then
 * returns a flow that passes every record through run, which parses the source field, applies the
 * HMS adjuster, formats the result and writes it out.
 */
package ambience.etl.timeops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.*
import ambience.panel.Panel
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import java.time.temporal.ChronoField.*
import java.time.temporal.{Temporal, TemporalAdjuster}
import scala.util.Try

object Adjust extends PanelBuilder:
  val stepType = ETLStepType("time.Adjust")

  case class Info(
      sourceField: String = "",
      hours: String = "",
      mins: String = "",
      secs: String = "",
      destField: String = ""
  )

  /**
   * Present values are set in the order hour, minute, second, and None keeps that part, e.g.
   * HMS(Some(9), None, Some(0)) turns 14:35:20 into 09:35:00.
   */
  case class HMS(hh: Option[Int], mm: Option[Int], ss: Option[Int]) extends TemporalAdjuster:
    // Values the temporal rejects leave it unchanged
    override def adjustInto(temporal: Temporal): Temporal =
      val actions = List(
        hh.map(h => (HOUR_OF_DAY, h.toLong)),
        mm.map(m => (MINUTE_OF_HOUR, m.toLong)),
        ss.map(s => (SECOND_OF_MINUTE, s.toLong))
      ).flatten
      actions.foldLeft(temporal) { (tmp, fv) =>
        val (f, v) = fv
        Try(tmp.`with`(f, v)).getOrElse(tmp)
      }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Missing or undecodable JSON falls back to a blank Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fields = List(
      PanelItem.text("sourceField", "Time Field", info.sourceField),
      PanelItem.text("hours", "Set Hour", info.hours),
      PanelItem.text("mins", "Set Minutes", info.mins),
      PanelItem.text("secs", "Set Seconds:", info.secs),
      PanelItem.text("destField", "Output Field", info.destField)
    )
    Task(Panel(fields))

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with the decoder's message; on success the step's JSON is
    // replaced by the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for
      info <- step.json.as[Info].left.map(err => error(step, err))
      hms <- buildHMS(step, info)
    yield from => run(info, hms)(from)

  def run(info: Info, hms: HMS)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val column = info.sourceField.trim
    val dest = info.destField.trim
    from.map { record =>
      // If the field is absent or not a string, or its text doesn't parse, the record passes
      // through unchanged.
      val source = record.get[BsonString](column).map(_.getValue)
      val result = for
        src <- source
        time <- TimeUtil.maybeParse(src)
        dt = hms.adjustInto(time)
        str = TimeUtil.df.format(dt)
      yield str
      result match
        case Some(value) =>
          // If the trimmed output field is blank, the result overwrites the source field.
          if dest.nonEmpty then BsonETL.put(record, dest, org.mongodb.scala.bson.BsonString(value))
          else BsonETL.put(record, column, org.mongodb.scala.bson.BsonString(value))
        case None => record
    }

  def buildHMS(step: ETLStep, info: Info): Either[BuildError, HMS] =
    // Blank entries give None and are accepted. Only non-blank text that toInt rejects fails, e.g.
    // "9a" or " 9". Ranges aren't checked, so "25" passes here and is then skipped by adjustInto.
    val h = Try(info.hours.toInt).toOption
    val m = Try(info.mins.toInt).toOption
    val s = Try(info.secs.toInt).toOption
    if h.isEmpty && info.hours.nonEmpty then Left(BuildError(s"Invalid Hour ${info.hours}", Some(step)))
    else if m.isEmpty && info.mins.nonEmpty then Left(BuildError(s"Invalid Minute ${info.mins}", Some(step)))
    else if s.isEmpty && info.secs.nonEmpty then Left(BuildError(s"Invalid Second ${info.secs}", Some(step)))
    else Right(HMS(h, m, s))
end Adjust
