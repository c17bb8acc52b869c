/*
 * Splits LDIF text held in a record field into one output record per LDIF entry. run reads the
 * field as a string, or as UTF-8 if it is binary. decodeLdif splits it into lines and folds them
 * through State to get chunks. buildBson turns each chunk into key/value strings. Each result
 * record drops the source field and either nests the entry under the output field or merges it at
 * the top level. The panel methods and build all read and write Info as the step's JSON.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonArray, BsonString}

import java.nio.charset.StandardCharsets

/**
 * Parse a string field containing LDIF lines.
 **/
object DecodeLDIF extends PanelBuilder with LoggingHelper2{

  val stepType = ETLStepType("string.DecodeLDIF")

  case class Info (field: String = "", output: String = "")

  case class Chunk(lines: Vector[String])

  // Accumulates LDIF lines into chunks: a blank line ends a chunk, a line starting with a space continues the previous line.
  case class State(out: Vector[Chunk] = Vector.empty, lines: Vector[String] = Vector.empty, buffer: String = "") {
    def finishLines(): State =
      if buffer.nonEmpty then copy(lines = lines :+ buffer, buffer = "") else this
    def finishChunk(): State =
      val part1 = if buffer.nonEmpty then copy(lines = lines :+ buffer, buffer = "") else this
      // A chunk is emitted only when it has lines, so several blank lines in a row never produce
      // empty chunks.
      if part1.lines.nonEmpty then State(part1.out :+ Chunk(part1.lines), Vector.empty, "") else part1
    def addText(s: String): State =
      // The single leading space is dropped and the rest appended as is, so "cn: Jo"
      // followed by " hn Doe" gives "cn: John Doe".
      copy(buffer = buffer + s)
    def newLine(s: String): State =
      val s1 = finishLines()
      // The buffered line is flushed before the new one starts, so each logical line reaches lines
      // only once its continuations are complete.
      s1.copy(buffer = s.trim)
    def update(line: String): State =
      // A line holding only spaces is not empty, so it is treated as a continuation rather than as
      // a chunk break.
      if line.isEmpty then finishChunk()
      else if line.startsWith(" ") then addText(line.substring(1))
      else newLine(line)

    def chunksList: List[Chunk] =
      // Finishing here keeps the last entry even when the text has no trailing blank line.
      finishChunk().out.toList
  }

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Step JSON that does not parse shows an empty form instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    val output = PanelItem.text("output", "Output", info.output)
    Task(Panel(List(field, output)))

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(s: BsonString) => decodeLdif(info, s.getValue, doc)
        case Some(b: BsonBinary) => decodeLdif(info, new String(b.getData, StandardCharsets.UTF_8), doc)
        // A missing field, or one of another type, yields no decoded records; the record is handed
        // to logRecord with an error.
        case _ => Observable.fromTask(cxt.logRecord(doc, LogMessage.Error(s"No string field ${info.field}")))
      }
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def decodeLdif(info: Info, s: String, doc: ETLRecord): Observable[ETLRecord] =
    val optResult = Util.safeFieldName(info.output)
    val lines = s.split("\r?\n")
    // For example, "dn: a\ncn: x\n\ndn: b" gives two chunks: [dn: a, cn: x] and [dn: b].
    val chunks = lines.foldLeft(State()) { case (state, line) => state.update(line) }.chunksList
    Observable.fromIterable(chunks).map(buildBson).map { data =>
      optResult match {
        // When safeFieldName returns a name, the entry is stored under it; with None, its keys are
        // merged into the record and can overwrite existing fields.
        case Some(field) => (doc - info.field).updated(field -> data)
        case None => (doc - info.field) ++ data
      }
    }

  def buildBson(chunk: Chunk): ETLRecord =
    val parts = chunk.lines.flatMap { line =>
      val idx = line.indexOf(':')
      // Requiring idx > 0 drops lines with no colon or an empty key, and the value is trimmed
      // after the first colon.
      if idx > 0 then
        val key = line.substring(0, idx)
        val value = line.substring(idx + 1).trim
        Some(key -> BsonString(value))
      else None
    }

    // Every objectClass line is collected, in order, into one array, because entries usually
    // repeat that key.
    val (oc, others) = parts.partition(_._1 == "objectClass")
    val base = ETLRecord(others)
    if oc.nonEmpty then
      base.updated("objectClass" -> BsonArray.fromIterable(oc.map(_._2)))
    else base
}
