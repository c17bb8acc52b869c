/*
 * Configures and runs an ETL step that replaces a record field's string value with an integer code
 * from a user-edited table. buildPanel and savePanel read and write the step's JSON settings as
 * Info. build decodes the same JSON and hands it to run. run works out the target field and code
 * book once, then maps every record through impl, which uses apply for the lookup. Strings with no
 * code in the table are written back unchanged.
 */
package ambience.etl.data

import ambience.etl._, Builder.Context
import ambience.panel.Panel
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import cats.implicits.*
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString, BsonValue}

object Encode extends PanelBuilder:
  override def stepType: ETLStepType = ETLStepType("data.Encode")

  //------------------------------------------------------------------------------------------------------------------
  // Panel Building
  //------------------------------------------------------------------------------------------------------------------

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Missing or unparseable settings fall back to an empty Info, so the panel still opens with
    // blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info("", "", Nil))
    val source = PanelItem.text("source", "Encode:", info.source)
    val dest = PanelItem.text("dest", "To:", info.dest)
    val entryLabel = PanelItem.text("label", "Raw Value", "")
    val codeLabel = PanelItem.integer("code", "Code:", 0)
    val entry = Panel(List(entryLabel, codeLabel))
    // Each entry row pairs a label text with an integer code, and saved entries are re-encoded to
    // JSON as the initial rows.
    val entries = PanelItem.multi("entries", "With:", default = entry, info.entries.map(_.asJson))
    Task(Panel(List(source, dest, entries)))

  override def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes a Left holding circe's message; on success the step's JSON is
    // replaced with the re-encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  //------------------------------------------------------------------------------------------------------------------
  // Data Models
  //------------------------------------------------------------------------------------------------------------------

  case class Info(source: String = "",
                  dest: String = "",
                  entries: List[Entry] = Nil)

  case class Entry(label: String = "",
                   code: Int = -1)

  type CodeBook = Map[String, Int]

  //------------------------------------------------------------------------------------------------------------------
  // Building Pipeline Steps
  //------------------------------------------------------------------------------------------------------------------

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A settings decode failure becomes a BuildError; otherwise run is partially applied, leaving
    // the record stream as its remaining argument.
    step.json.as[Info].bimap(err => error(step, err), info => run(info))

  //------------------------------------------------------------------------------------------------------------------
  // Running Pipeline Steps
  //------------------------------------------------------------------------------------------------------------------

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val possiblefieldToUpdate = getFieldToUpdate(info)
    val dictionary = toCodeBook(info)

    possiblefieldToUpdate match
      // With both dest and source blank there is no field to write, so the stream is returned
      // untouched.
      case None => from
      case Some(fieldToUpdate) =>
        from.map(impl(dictionary, source = info.source.trim, dest = fieldToUpdate))
  end run

  //------------------------------------------------------------------------------------------------------------------
  // Helper Functions
  //------------------------------------------------------------------------------------------------------------------

  def getFieldToUpdate(info: Info): Option[String] =
    val raw =
      // A blank dest means encoding in place; for example, source " color " with dest "" gives the
      // target "color".
      if info.dest.trim.isEmpty then info.source.trim
      else info.dest.trim
    Option(raw).filterNot(_.isEmpty)

  def toCodeBook(info: Info): CodeBook =
    // Blank labels are dropped and the rest are trimmed; if a label repeats, toMap keeps the code
    // of the later entry.
    info.entries.filterNot { (e: Entry) => e.label.trim.isEmpty }
      .map { (e: Entry) => e.label.trim -> e.code }
      .toMap

  def impl(book: CodeBook,
           source: String = "",
           dest: String = "")
          (record: ETLRecord): ETLRecord =
    if(source.trim.isEmpty) record
    else
      // When get yields no BsonString, the match returns the record as it was.
      record.get[BsonString](source)
        .map(apply(_, book)) match
          case Some(v) => record.updated(dest, v)
          case None => record

  def apply(plainValue: BsonString, book: CodeBook): BsonValue =
    // The lookup uses the value exactly as stored, untrimmed; with the book Map("red" -> 1), "red"
    // becomes BsonInt32(1) but "Red" stays "Red".
    book.get(plainValue.getValue)
      .map(BsonInt32.apply)
      .getOrElse(plainValue)
