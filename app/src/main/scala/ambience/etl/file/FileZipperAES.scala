/*
 * An ETL step that packs a file or folder named in a record field into an AES-256 encrypted zip,
 * using a password read from another field. It then marks the record with "zip-success", plus
 * "zip-error" when the step fails. build decodes the step's JSON into Info and hands it to run.
 * For each record, run pairs each get* lookup with its verify* check in an EitherT chain, then
 * runFile chooses between zipFile and zipDir. buildPanel and savePanel let a UI edit the same four
 * Info fields.
 */
package ambience.etl.file

import java.io.File

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Crypt, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import net.lingala.zip4j.model.enums.{AesKeyStrength, EncryptionMethod}
import net.lingala.zip4j.model.{ZipParameters => ZipParameters2}
import net.lingala.zip4j.{ZipFile => ZipFile2}
import org.mongodb.scala.bson.{BsonBoolean, BsonString, Document}

object FileZipperAES extends PanelBuilder with LoggingHelper2 {

  /**
   * Each *Field value is a field path looked up in the record with BsonETL, not a file path. The
   * defaults give an empty form when the step JSON does not decode.
   */
  final case class Info(
    fromField:  String  = "",
    toField:    String  = "",
    passwordField: String = "",
    overwrite:  Boolean = false
  )

  val stepType: ETLStepType = ETLStepType("file.FileZipperAES")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure goes through error(step) to become a BuildError. A decoded Info is passed
    // to run to build the flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info =
      // A step whose JSON is missing or malformed still opens the panel, with blank fields and
      // overwrite unchecked.
      step.json.as[Info].toOption.getOrElse(Info())

    val from      = PanelItem.text    ("fromField",  "From Field", info.fromField)
    val to        = PanelItem.text    ("toField",    "To Field",   info.toField)
    val pass      = PanelItem.text    ("passwordField", "Password Field",   info.passwordField)
    val overwrite = PanelItem.checkbox("overwrite",  "Overwrite",  info.overwrite)
    Task(Panel(List(from, to, pass, overwrite)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // The panel item ids match the Info field names, so the submitted results decode straight back
    // into Info.
    Task(
      results.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    )

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    _.mapEval { doc =>
      // The chain stops at the first Left. For example, if the password field is missing, runFile
      // never runs and the target file is left untouched.
      val result = for {
        fromFile <- EitherT(verifyFrom    (info, getOptInFile (info, doc)))
        toFile   <- EitherT(verifyTo      (info, getOptOutFile(info, doc)))
        password <- EitherT(verifyPassword(info, getPassword(info, doc)))
        _        <- EitherT(runFile       (cxt,  fromFile, toFile, password))
      } yield ()

      // Both branches emit the record, so a failed zip annotates that record instead of failing
      // the stream.
      result.value.flatMap {
        case Right(_) =>
          Task.now(doc.updated("zip-success" -> BsonBoolean(true)))
        case Left(msg) =>
          val doc2 = doc.updated("zip-success" -> BsonBoolean(false), "zip-error" -> BsonString(msg))
          cxt.logRecord(doc2, LogMessage.Warn(s"Zip failed: $msg"))
      }
    }

  def runFile(cxt: Builder.Context, fromFile: File, toFile: File, password: String): Task[Either[String, Unit]] = {
    // File equality compares path strings, so "a/b" and "./a/b" count as different. Anything that
    // is not a regular file is handled as a directory.
    if (fromFile == toFile) Task.now(Left(s"From file and To file are the same (${fromFile.getAbsolutePath})"))
    else if (fromFile.isFile) zipFile(cxt, fromFile, toFile, password)
    else zipDir (cxt, fromFile, toFile, password)
  }

  def getOptInFile(info: Info, doc: ETLRecord): Option[File] =
    BsonETL.get(doc, info.fromField) match {
      case Some(s: BsonString) => Some(new File(s.getValue))
      case _ => None
    }

  // Without a target field, the archive is written next to the source as "<source>.zip"
  def getOptOutFile(info: Info, doc: ETLRecord): Option[File] =
    // A toField that is blank or only whitespace counts as unset. For example, "/data/r.csv" in
    // fromField gives the target "/data/r.csv.zip".
    if (info.toField.trim.isEmpty)
      BsonETL.get(doc, info.fromField) match {
        case Some(s: BsonString) => Some(new File(s.getValue + ".zip"))
        case _ => None
      }
    else
      BsonETL.get(doc, info.toField) match {
        case Some(s: BsonString) => Some(new File(s.getValue))
        case _ => None
      }

  def getPassword(info: Info, doc: Document): Option[String] =
    // A blank passwordField gives None, which verifyPassword reports as "not found", so a password
    // is always required. The stored value is passed through Crypt.encPrefixDecrypt before it is
    // used.
    if (info.passwordField.trim.isEmpty) None
    else BsonETL.getString(doc, info.passwordField).map(_.getValue).map(s => Crypt.encPrefixDecrypt(s))

  def verifyFrom(info: Info, optF: Option[File]): Task[Either[String, File]] =
    // The checks run in order: present, exists, readable. Only the first failing message is
    // returned.
    Task(
      optF
        .toRight(s"Field ${info.fromField} not found")
        .filterOrElse(_.exists, s"File ${optF.map(_.getAbsolutePath).getOrElse("")} does not exist")
        .filterOrElse(FileCategory.canRead,  s"File ${optF.map(_.getAbsolutePath).getOrElse("")} is not readable (check config)")
    )

  def verifyTo(info: Info, optF: Option[File]): Task[Either[String, File]] =
    // The folder check comes first, so an existing folder is rejected even when overwrite is true.
    // An existing file passes only when overwrite is set.
    Task(
      optF
        .toRight(s"Field ${info.toField} not found")
        .filterOrElse(!_.isDirectory, s"Target is a folder")
        .filterOrElse(f => !f.exists() || info.overwrite, s"Target ${optF.map(_.getAbsolutePath).getOrElse("")} already exists (overwrite=false)")
        .filterOrElse(FileCategory.canWrite,              s"File ${optF.map(_.getAbsolutePath).getOrElse("")} is not writable (check config)")
    )

  def verifyPassword(info: Info, optPass: Option[String]): Task[Either[String, String]] =
    // A password made only of whitespace is rejected. A password that passes is used untrimmed.
    Task(
      optPass
        .toRight(s"Field ${info.passwordField} not found")
        .filterOrElse(_.trim.nonEmpty, s"Field ${info.passwordField} is empty")
    )

  def zipDir(cxt: Builder.Context, dir: File, out: File, password: String): Task[Either[String, Unit]] =
    // The zipping runs inside map, so any exception it throws is caught by the recover below.
    cxt.logT(LogMessage.Info(s"Zipping directory ${dir.getPath} into ${out.getPath}")).map { _ =>
      val zipParameters = new ZipParameters2()
      zipParameters.setEncryptFiles(true)
      zipParameters.setEncryptionMethod(EncryptionMethod.AES)
      zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)

      // The old target is deleted first, so entries are not appended to an existing archive.
      out.delete()
      val zipFile = new ZipFile2(out, password.toCharArray)
      // listFiles returns null on an I/O error; here that counts as having no children.
      val children = Option(dir.listFiles()).getOrElse (Array.empty[File]).toList
      // Only the directory's contents become entries, so the top folder's own name does not appear
      // inside the archive.
      children  .foreach { child =>
        if (child.isDirectory) zipFile.addFolder(child, zipParameters)
        else if (child.isFile) zipFile.addFile  (child, zipParameters)
      }
      Either.right[String, Unit](())
    }.recover {
      case ex =>
        log.error(s"Error in zipDir: " + ex + ": ", ex)
        Left(ex.getMessage)
    }

  def zipFile(cxt: Builder.Context, in: File, out: File, password: String): Task[Either[String, Unit]] = {
    val task = for {
      _ <- cxt.logT(LogMessage.Info(s"Zipping file ${in.getPath} into ${out.getPath}"))
      _ <- zipFile2(in, out, password)
      // This runs after zipping, so out.length is the size of the finished archive.
      _ <- cxt.logT(LogMessage.Info(s"Compressed ${in.length} to ${out.length}"))
    } yield Either.right[String, Unit](())

    // A failure in either the logging or the zipping becomes a Left carrying the exception
    // message.
    task.recover {
      case ex =>
        log.error(s"Error in zipFile: " + ex + ": ", ex)
        Left(ex.getMessage)
    }
  }

  def zipFile2(in: File, out: File, password: String): Task[Unit] =
    // These are the same AES-256 settings as zipDir. Wrapping them in Task means nothing is
    // deleted or written until the task runs.
    Task {
      val zipParameters = new ZipParameters2()
      zipParameters.setEncryptFiles(true)
      zipParameters.setEncryptionMethod(EncryptionMethod.AES)
      zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256)

      out.delete()
      val zipFile = new ZipFile2(out, password.toCharArray)
      zipFile.addFile(in, zipParameters)
    }
}
