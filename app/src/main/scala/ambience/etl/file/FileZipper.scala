/*
 * Zips a file or directory named in each ETL record and marks the record with the outcome. The
 * Info settings are decoded from the step's JSON by build, shown as a three-field panel, and
 * written back as JSON by savePanel. For each document, run reads the source and target paths from
 * record fields and checks them. It then hands a regular file to zipFile and anything else to
 * zipDir. A failure at any stage stops the later stages and is recorded on the document instead of
 * failing the stream.
 */
package ambience.etl.file

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.Path
import java.util.zip.{ZipEntry, ZipOutputStream}

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.panel.Panel
import cats.data.EitherT
import com.alvator.arch.{ARM, LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

import scala.util.Try
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._

object FileZipper extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("file.FileZipper")
  /**
   * The defaults let buildPanel show empty fields when the step's JSON does not decode.
   */
  final case class Info(fromField: String = "", toField: String = "", overwrite: Boolean = false)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decoding failure becomes a BuildError, and a successful decode builds the flow with those
    // settings.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val from = PanelItem.text("fromField", "From Field", info.fromField)
    val to = PanelItem.text("toField", "To Field", info.toField)
    val overwrite = PanelItem.checkbox("overwrite", "Overwrite", info.overwrite)
    Task {
      Panel(List(from, to, overwrite))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(err => err.message, info =>
      step.copy(json = info.asJson)
    )
  }

  def run(cxt: Context)(info: Info): BsonFlow = { from =>
    from.mapEval { doc =>
      val result = for {
        // Each stage yields an Either inside a Task, so the first Left skips the later stages; a
        // missing source is never zipped.
        fromFile <- EitherT(verifyFrom(info, getOptInFile(info, doc)))
        toFile <- EitherT(verifyTo(info, getOptOutFile(info, doc)))
        _ <- EitherT(runFile(cxt, fromFile, toFile))
      } yield {}
      result.value.flatMap {
        case Right(_) => Task.now(doc.updated("zip-success" -> BsonBoolean(true)))
        // The error is handled here rather than raised, so the record goes to logRecord with
        // zip-success false and the message in zip-error.
        case Left(msg) =>
          val doc2 = doc.updated("zip-success" -> BsonBoolean(false), "zip-error" -> BsonString(msg))
          cxt.logRecord(doc2, LogMessage.Warn(s"Zip failed: $msg"))
      }
    }
  }

  def runFile(cxt: Context, fromFile: File, toFile: File): Task[Either[String, Unit]] = {
    // File equality compares the path text, so "a.txt" and "./a.txt" count as different files.
    if (fromFile == toFile)
      Task.now(Left(s"From file and To file are the same (${fromFile.getAbsolutePath})"))
    else if (fromFile.isFile)
      zipFile(cxt, fromFile, toFile)
    else
      // Everything that is not a regular file lands here, directories included.
      zipDir(cxt, fromFile, toFile)
  }

  def getOptInFile(info: Info, doc: ETLRecord): Option[File] = {
    BsonETL.get(doc, info.fromField) match {
      case Some(str: BsonString) => Some(new File(str.getValue))
      case _ => None
    }
  }

  // Without a target field the archive is written next to the source as "<source>.zip"
  def getOptOutFile(info: Info, doc: ETLRecord): Option[File] = {
    if (info.toField.trim.isEmpty) {
      BsonETL.get(doc, info.fromField) match {
        case Some(str: BsonString) => Some(new File(str.getValue + ".zip"))
        case _ => None
      }
    } else {
      BsonETL.get(doc, info.toField) match {
        case Some(str: BsonString) => Some(new File(str.getValue))
        case _ => None
      }
    }
  }

  def verifyFrom(info: Info, optF: Option[File]): Task[Either[String, File]] = Task {
    optF match {
      case Some(f) =>
        if (!f.exists()) Left(s"File ${f.getAbsolutePath} does not exist")
        else if (!FileCategory.canRead(f)) Left(s"File ${f.getAbsolutePath} is not readable (check config)")
        else Right(f)
      case None =>
        Left(s"Field ${info.fromField} not found")
    }
  }

  def verifyTo(info: Info, optF: Option[File]): Task[Either[String, File]] = Task {
    optF match {
      case Some(f) =>
        // A folder target is refused before the overwrite flag is looked at, so overwrite=true can
        // never replace a folder.
        if (f.isDirectory)
          Left(s"Target is a folder")
        else if (!f.exists())
          // For a target that does not exist yet, only FileCategory's writability rule is checked.
          if (!FileCategory.canWrite(f)) Left(s"File ${f.getAbsolutePath} is not writable (check config)")
          else Right(f)
        else if (!info.overwrite)
          Left(s"Target ${f.getAbsolutePath} already exists (overwrite=false)")
        else if (!FileCategory.canWrite(f))
          Left(s"File ${f.getAbsolutePath} is not writable (check config)")
        else
          Right(f)
      case None =>
        Left(s"Field ${info.toField} not found")
    }
  }

  def zipDir(cxt: Context, dir: File, out: File): Task[Either[String, Unit]] =
    cxt.logT(LogMessage.Info(s"Zipping directory ${dir.getPath} into ${out.getPath}")).map { _ =>
      Try {
        ARM.run { arm =>
          val zos = arm.manage(new ZipOutputStream(new FileOutputStream(out)))
          // The directory itself is the base, so entry names are relative to it and the root
          // folder gets no entry of its own.
          addToZip(zos, dir.toPath, dir)
        }
      }.toEither.left.map { error =>
        log.error(s"Error in zipFile: $error: ", error)
        error.getMessage
      }
    }

  def addToZip(zos: ZipOutputStream, base: Path, f: File): Unit = {
    if (f.isDirectory) {
      val path = f.toPath
      if (base != path) {
        // For example, base /data/photos and folder /data/photos/2020 give the entry "2020/". The
        // trailing slash marks a directory entry, and backslashes become forward slashes.
        val pathString = base.relativize(f.toPath).toString.replace("\\", "/") + "/"
        zos.putNextEntry(new ZipEntry(pathString))
        zos.closeEntry()
      }
      // listFiles returns null on an I/O error, so such a folder is treated as empty and skipped.
      Option(f.listFiles).getOrElse(Array.empty[File]).foreach(addToZip(zos, base, _))
    } else {
      val pathString = base.relativize(f.toPath).toString.replace("\\", "/")
      zos.putNextEntry(new ZipEntry(pathString))
      ARM.run(_.manage(new FileInputStream(f)).transferTo(zos))
      zos.closeEntry()
    }
  }

  def zipFile(cxt: Context, in: File, out: File): Task[Either[String, Unit]] = {
    val task: Task[Either[String, Unit]] = for {
      _ <- cxt.logT(LogMessage.Info(s"Zipping file ${in.getPath} into ${out.getPath}"))
      _ <- zipFile2(in, out)
      // Both lengths are read after zipFile2 finishes, so the log compares the source and archive
      // sizes in bytes.
      _ <- cxt.logT(LogMessage.Info(s"Compressed ${in.length} to ${out.length}"))
    } yield Right(())

    // Exceptions from either logging step or from zipping become a Left with the exception
    // message.
    task.recover {
      case ex: Throwable =>
        log.error(s"Error in zipFile: $ex: ", ex)
        Left(ex.getMessage)
    }
  }

  def zipFile2(in: File, out: File): Task[Unit] = Task {
    ARM.run { arm =>
      val zos = arm.manage(new ZipOutputStream(new FileOutputStream(out)))
      // Only the bare file name is stored, so the archive holds one top-level entry.
      zos.putNextEntry(new ZipEntry(in.getName))
      arm.manage(new FileInputStream(in)).transferTo(zos)
      zos.closeEntry()
    }
  }
}
