/*
 * Replaces integer codes in one record field with text labels from a code book the user sets up
 * for the step. The panel methods show and store the step's JSON settings (source field, dest
 * field, code entries) as Info. build decodes the same JSON and, on success, returns run applied
 * to that Info as the record flow. run works out the target field and code book once, then maps
 * every record through impl. impl reads an Int32 at source and writes either its label or the
 * unchanged value to dest.
 */
package ambience.etl.data

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.{Context => PanelContext}
import cats.implicits._
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString, BsonValue}

object Decode extends PanelBuilder {

  override val stepType: ETLStepType = ETLStepType("data.Decode")
  type CodeBook = Map[Int, String]

  case class Entry(
      label: String = "",
      code: Int = -1
  )

  case class Info(
      source: String = "",
      dest: String = "",
      entries: List[Entry] = Nil
  )

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    val json        = step.json
    // Settings that fail to decode fall back to an empty Info, so the panel still opens with blank
    // fields.
    val info        = json.as[Info].toOption.getOrElse(Info())
    val source      = PanelItem.text("source", "Encode:", info.source)
    val dest        = PanelItem.text("dest", "To:", info.dest)
    val entryLabel  = PanelItem.text("label", "Raw Value", "")
    val entryCode   = PanelItem.integer("code", "Code:", 0)
    val entry       = Panel(entryCode :: entryLabel :: Nil)
    val entryAsJson = info.entries.map(e => e.asJson)
    val entries     = PanelItem.multi("entries", "With:", entry, entryAsJson)
    Task(Panel(source :: dest :: entries :: Nil))
  }

  override def savePanel(
      cxt: PanelContext,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = {
    Task {
      // A decode failure returns circe's message as Left; on success the step's JSON is replaced
      // by the re-encoded Info, which fills in defaults for any missing keys.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    json.as[Info].bimap(err => error(step, err), info => run(info))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val possiblefieldToUpdate = getFieldToUpdate(info)
    val dictionary            = toCodeBook(info)
    possiblefieldToUpdate match {
      // When both source and dest are blank there is no target, so records pass through untouched.
      case None => from
      case Some(fieldToUpdate) =>
        val s = info.source.trim()
        from.map { record => impl(dictionary, s, fieldToUpdate)(record) }
    }
  }

  def getFieldToUpdate(info: Info): Option[String] = {
    // A blank dest writes back into the source field, e.g. source " code " with dest "" gives
    // "code".
    val raw = if (info.dest.trim().isEmpty) info.source.trim() else info.dest.trim()
    Option(raw).filterNot(_.isEmpty)
  }

  /**
   * Entries with blank labels are dropped; when codes repeat, toMap keeps the label of the last
   * entry.
   */
  def toCodeBook(info: Info): CodeBook = {
    info.entries
      .filterNot(e => e.label.trim().isEmpty)
      .map { e => e.code -> e.label.trim() }
      .toMap
  }

  def impl(book: CodeBook, source: String = "", dest: String = "")(
      record: ETLRecord
  ): ETLRecord = {
    if (source.trim().isEmpty) record
    else
      // If get yields None, the record is returned as it was.
      record.get[BsonInt32](source).map(v => apply(v, book)) match {
        case Some(v) => record.updated(dest, v)
        case None    => record
      }
  }

  // Codes missing from the book keep their plain value.
  def apply(plainValue: BsonInt32, book: CodeBook): BsonValue = {
    // Example: with book Map(1 -> "Low"), BsonInt32(1) becomes BsonString("Low").
    book.get(plainValue.getValue()) map { value => BsonString(value) } getOrElse plainValue
  }

}
