/*
 * Moves a file on disk for each record, taking the source and target paths from the two string
 * fields named in the step's Info settings. build decodes Info from the step JSON and returns run
 * as the flow, which passes each record through moveFile. buildPanel and savePanel show and store
 * the same three settings as an edit panel. Each record is checked first, and a failed check is
 * handed to cxt.logRecord instead of moving anything.
 */
package ambience.etl.file

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.etl.*
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.generic.auto.*
import io.circe.Json
import io.circe.syntax.*
import java.io.File
import java.nio.file.{Files, StandardCopyOption}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

object FileFieldMover extends PanelBuilder with LoggingHelper2 {

  final case class Info(
    fromField: String = "",
    toField: String = "",
    overwrite: Boolean = false
  )

  val stepType: ETLStepType = ETLStepType("file.FileFieldMover")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // If the step JSON is missing or cannot be decoded, the panel falls back to Info() defaults:
    // empty fields and overwrite off.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val from = PanelItem.text("fromField", "From Field", info.fromField)
    val to = PanelItem.text("toField", "To Field", info.toField)
    val overwrite = PanelItem.checkbox("overwrite", "Overwrite", info.overwrite)
    Task(Panel(List(from, to, overwrite)))
  end buildPanel

  /**
   * A decoding failure becomes the circe message as Left; on success the step's JSON is replaced
   * by the re-encoded Info.
   */
  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    )

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles one record at a time in stream order, so two moves never run at once.
    from.mapEval(moveFile(cxt, info))
  end run

  def moveFile(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    (for {
      from <- getString(doc, info.fromField)
      _    <- checkFrom(from)
      // The source must pass the write check as well, because a move removes the file from its
      // folder.
      _    <- Either.cond(FileCategory.canWrite(File(from)), (), LogMessage.Error(s"Can't remove file $from - check folder restrictions"))
      to   <- getString(doc, info.toField)
      _    <- checkTo(to, info.overwrite)
    } yield (from, to)) match {
      // as(doc) passes the unchanged record on, even when the move failed and was only logged.
      case Right((from, to)) => moveFile(cxt, from, to, info.overwrite).as(doc)
      case Left(msg) => cxt.logRecord(doc, msg)
    }
  end moveFile

  def moveFile(cxt: Context, from: String, to: String, overwrite: Boolean): Task[Unit] =
    (for {
      fromFile <- Task(new File(from))
      toFile   <- Task(new File(to))
      _        <- cxt.logT(LogMessage.Debug(s"Moving ${fromFile.getAbsolutePath} to ${toFile.getAbsolutePath} (overwrite=$overwrite)"))
      // Missing parent folders of the target are created first; getParentFile is null for a bare
      // file name, hence the Option.
      _        = Option(toFile.getParentFile).foreach(_.mkdirs())
      // REPLACE_EXISTING lets the move replace an existing target; without it, Files.move fails
      // when the target exists, and that error is logged below.
      _        = if (overwrite)
                 Files.move(fromFile.toPath, toFile.toPath, StandardCopyOption.REPLACE_EXISTING)
               else
                 Files.move(File(from).toPath, File(to).toPath)
    } yield()).onErrorRecoverWith {
      // Every failure is logged and swallowed, so one bad move does not end the stream.
      case error => cxt.logT(LogMessage.Error(s"Move error: $error"))
    }
  end moveFile

  def getString(doc: ETLRecord, field: String): Either[LogMessage, String] =
    // Only a BSON string counts, so a field holding a number gets the same "not found" error as a
    // missing field.
    BsonETL.get(doc, field) match {
      case Some(bs: BsonString) => Right(bs.getValue)
      case _ => Left(LogMessage.Error(s"String field $field not found"))
    }
  end getString

  def checkFrom(from: String): Either[LogMessage, Unit]  = {
    val file = File(from)
    // Directories are rejected too, since isFile is false for them.
    if  (!file.exists || !file.isFile)        Left(LogMessage.Error(s"File $from not found"))
    else if (!FileCategory.canRead(file))     Left(LogMessage.Error(s"Can't read from file $from - check folder restrictions"))
    else                                      Right(())
  }

  def checkTo(to: String, overwrite: Boolean): Either[LogMessage, Unit]  = {
    val file = File(to)
    // Folder restrictions are checked first, then whether the target is a directory; an existing
    // file passes only when overwrite is true.
    if      (!FileCategory.canWrite(file))    Left(LogMessage.Error(s"Can't write to file $to - check folder restrictions"))
    else if (file.exists && file.isDirectory) Left(LogMessage.Error(s"Target $to is a directory"))
    else if (file.exists && !overwrite)       Left(LogMessage.Error(s"File $to already exists (overwrite=false)"))
    else                                      Right(())
  }

}
