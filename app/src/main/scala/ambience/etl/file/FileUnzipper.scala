/*
 * An ETL step that, for each record, reads a zip path and a target folder path from two configured
 * string fields, checks them, and extracts the archive into the folder. build decodes the step
 * JSON into Info and wires run into the flow. run passes each record through doUnzip, which chains
 * buildUnzip, validate and the extracting overload, stopping at the first Left. Lookup and
 * validation failures are written back onto the record as unzip-success false plus unzip-error.
 * buildPanel and savePanel show and store the same two field names.
 */
package ambience.etl.file

import ambience.bson.BsonETL
import better.files._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import ambience.etl.BsonFlow
import ambience.etl.Builder
import ambience.etl.BuildError
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.data._
import cats.implicits._
import com.alvator.arch.LogMessage, LogMessage.{None => _, _}
import com.alvator.arch.LoggingHelperT
import monix.eval._
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonString, BsonValue}

object FileUnzipper extends PanelBuilder with LoggingHelperT {

  /**
   * Empty defaults let buildPanel show blank inputs when the step JSON does not decode.
   */
  final case class Info(fromField: String = "", toField: String = "")

  final case class Unzip(from: String, to: String)

  val stepType = ETLStepType("file.FileUnzipper")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = 
    // A decode failure becomes a BuildError; on success, run partially applied to the context and
    // info is the flow function.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to empty fields instead of failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val items = List[Panel.Item](
      PanelItem.text("fromField", "From Field", info.fromField),
      PanelItem.text("toField", "To Field", info.toField)
    )

    Task(Panel(items))
  }
        
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        err => err.message, 
        info => step.copy(json = info.asJson)
      )
    }
      
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from mapEval (doc => doUnzip(cxt, info)(doc))

  def buildUnzip(info: Info, doc: ETLRecord): Either[LogMessage, Unzip] = 
    for {
      // Both fields must exist and hold BSON strings. The Either comprehension stops at the first
      // miss, so if both are absent only the From error is reported.
      from <- BsonETL.get(doc, info.fromField).flatMap(toString).toRight(Error("Missing From Field value in " + info.fromField))
      to <- BsonETL.get(doc, info.toField).flatMap(toString).toRight(Error("Missing To Field value in " + info.toField))
    } yield Unzip(from, to)

  /**
   * Any non-string value, such as a number, counts as missing.
   */
  def toString(bs: BsonValue): Option[String] = bs match {
    case str: BsonString => Some(str.getValue())
    case _ => None
  }

  def doUnzip(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {

    // Records the outcome of the unzip on the document
    def update(result: Either[LogMessage, Unit]): ETLRecord = result match {
      case Right(_) => doc.updated("unzip-success" -> true)
      case Left(err) => 
        doc.updated("unzip-success" -> false, "unzip-error" -> err.msg)
    }

    {
      for {
        unzip <- EitherT(Task(buildUnzip(info, doc)))
        _ <- EitherT(Task(validate(unzip)))
        // Overload resolution on the Unzip argument picks the extracting doUnzip below, not this
        // method.
        _ <- EitherT(doUnzip(cxt, unzip))
      } yield ()
    }.value map { update _ }
  }

  def validate(unzip: Unzip): Either[LogMessage, Unit] = {
    val from = new java.io.File(unzip.from)
    val to = new java.io.File(unzip.to)

    // Restrictions are checked before existence, so a missing file in a restricted folder reports
    // the restriction. A target that does not exist yet passes, because it is created later.
    if (!FileCategory.canRead(from))
      Left(Error("Can't read file " + from.getAbsolutePath() + " - check folder restrictions"))
    else if (!from.exists())
      Left(Error("File " + from.getAbsolutePath() + " does not exist"))
    else if (!FileCategory.canWrite(to))
      Left(Error("Can't write file " + to.getAbsolutePath() + " - check folder restrictions"))
    else if (to.isFile())
      Left(Error("Target " + to.getAbsolutePath() + " is a file, not a folder"))
    else
      Right(())
  }
    
  def doUnzip(cxt: Builder.Context, unzip: Unzip): Task[Either[LogMessage, Unit]] = {
    val from = File(unzip.from)
    val to = File(unzip.to)

    for {
      _ <- cxt.logT(LogMessage.Info("Unzipping " + unzip.from + " to " + unzip.to))
      // Exceptions here or during extraction fail the Task rather than becoming a Left, so update
      // never records them.
      _ <- Task(to.createDirectories())
      _ <- Task(unzipWithin(from, to))
      _ <- cxt.logT(LogMessage.Info("Unzip " + unzip.from + " complete"))
    } yield Right(())
  }

  private def unzipWithin(from: File, to: File): Unit = {
    val base = to.path.toAbsolutePath.normalize
    val zip = new java.util.zip.ZipFile(from.toJava)
    try {
      val entries = zip.entries()
      while (entries.hasMoreElements) {
        val entry = entries.nextElement()
        val target = base.resolve(entry.getName).normalize
        // After normalize, an entry named "../x" resolves outside base and is rejected, as is one
        // resolving to base itself. The throw stops extraction midway, and entries already written
        // stay on disk.
        if (!target.startsWith(base) || target == base)
          throw new java.io.IOException("Zip entry " + entry.getName + " is outside " + base)
        if (entry.isDirectory) java.nio.file.Files.createDirectories(target)
        else {
          java.nio.file.Files.createDirectories(target.getParent)
          val in = zip.getInputStream(entry)
          // Existing files are overwritten, so rerunning the step or a repeated entry name
          // replaces earlier content.
          try java.nio.file.Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
          finally in.close()
        }
      }
    } finally zip.close()
  }
}
