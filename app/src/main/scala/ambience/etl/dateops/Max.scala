/*
 * Sets an output field to the later of each record's date field and one fixed configured date. It
 * also builds a three-text-field settings panel and saves edits back into the step JSON. `build`
 * decodes the `Info` settings and parses the configured date once. It then hands both to `run`,
 * which maps every record through the per-record `run` and `max`.
 */
package ambience.etl.dateops

import java.time.LocalDate

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Warn
import io.circe.Json
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import io.circe.generic.auto._

/**
 * Write the later of a date field and a given date into an output field
 *
 */
object Max extends Builder with PanelBuilder {
  val stepType: ETLStepType = ETLStepType("date.Max")

  /**
   * The empty-string defaults let `buildPanel` fall back to a blank `Info()` when the step JSON
   * does not decode.
   */
  case class Info(sourceField: String = "", param: String = "", destField: String = "")

  //----------------------------( PanelBuilder)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName   = PanelItem.text("sourceField", "Date Field", info.sourceField)
    val param       = PanelItem.text("param", "Date Value", info.param)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(fieldName, param, destination)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  //----------------------------(Builder)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    step.json.as[Info] match {
      case Right(info) =>
        // The date is parsed once at build time, so an unparseable value fails the whole step with
        // a `BuildError` instead of failing per record.
        val attemptedParse = DateUtil.maybeParse(info.param)
        attemptedParse match {
          case Some(testDate) => Right(run(cxt, info, testDate))
          case None           => Left(BuildError(s"Can't parse date: ${info.param}", Some(step)))
        }
      case Left(err) => Left(error(step, err))
    }
  }

  def run(cxt: Context, info: Info, testDate: LocalDate)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // If either field name is blank, the stream goes to `cxt.logStart` with a warning and is not
    // mapped.
    if (info.sourceField.isEmpty) cxt.logStart(from, Warn("Blank source field name"))
    else if (info.destField.isEmpty) cxt.logStart(from, Warn("Blank destination field name"))
    else {
      from.map(run(info, testDate)(_))
    }
  }

  def run(info: Info, testDate: LocalDate)(doc: ETLRecord): ETLRecord = {
    // When the source field yields no date, the record is returned as is and the destination field
    // is left untouched.
    DateUtil.fromDoc(doc, info.sourceField) match {
      case Some(fieldDate) =>
        BsonETL.put(doc, info.destField, DateUtil.toBson(max(fieldDate, testDate)))
      case None =>
        doc
    }
  }

  /**
   * On equal dates `b` is returned, which has the same value; for example, 2020-01-05 and
   * 2020-03-01 give 2020-03-01.
   */
  def max(a: LocalDate, b: LocalDate): LocalDate = if (a.isAfter(b)) a else b
}
