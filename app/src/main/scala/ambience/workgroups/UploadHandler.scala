/*
 * Imports workgroups from either a zip archive or a single legacy JSON payload, and reports the
 * result as a JSON response grouped by supplier. A zip is decoded into named JSON entries. Exactly
 * one entry ending in ".workgroup.json" goes to the workgroup handler, and every other entry goes
 * to the artifact supplier whose file extension its name ends with. The workgroup upload runs
 * first, and the supplier uploads run only if it yields Right. Log messages from both are merged
 * per supplier label before serialising.
 */
package ambience.workgroups

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.zip.ZipInputStream

import ambience.api.WorkgroupsAPI._
import ambience.arch.{EitherTELM, TELM}
import ambience.module.UserDB._
import com.alvator.arch._
import com.alvator.arch.LogMessage.{None => _, _}
import com.alvator.codex.CodexCollection
import com.alvator.gravity.GravityResponse
import io.circe.{Error => _, _}
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval._

object UploadHandler extends LoggingHelper2 {

  lazy val cltnT: Task[CodexCollection] = Elixir.get[WorkgroupsModule].workgroupsManager.cltnT

  def handleUpload(
    user: User, zip: Boolean, bytes: Array[Byte],
    optName: Option[String], overwrite: Boolean
  ): Task[GravityResponse] =
    if (zip)
      handleUploadZip(user, bytes, optName, overwrite)
    else
      LegacyJsonUpload(user, bytes, optName, overwrite)

  def handleUploadZip(
    user: User, bytes: Array[Byte],
    optName: Option[String], overwrite: Boolean
  ): Task[GravityResponse] = {
    val contents = unzip(bytes)
    // The suffix test is case-sensitive, and partition keeps the archive order within each side.
    val (workgroups, others) = contents.partition(_.name.endsWith(".workgroup.json"))
    // Zero or several workgroup entries reject the whole archive before anything is uploaded.
    workgroups match {
      case Nil =>
        Task.now(logErrorToGravity("No valid workgroup"))
      case List(head) =>
        upload(user, head, others, optName, overwrite)
      case _ =>
        Task.now(logErrorToGravity("Multiple workgroups in zip"))
    }
  }

  def upload(
    user: User, workgroup: FileInfo, contents: List[FileInfo],
    optName: Option[String], overwrite: Boolean
  ): Task[GravityResponse] = {
    // EitherTELM short-circuits, so a Left from the workgroup step skips every supplier upload and
    // becomes a single error response.
    val result = for {
      loga <- EitherTELM {
        uploadWorkgroup(user, workgroup, optName, overwrite)
      }
      logb <- EitherTELM {
        uploadToSupplier(user, contents, overwrite)
      }
    } yield loga ++ logb
    result.value.map {
      case Right(msgs) =>
        logMessagesToGravity(msgs)
      case Left(msg) =>
        logErrorToGravity(msg.msg)
    }
  }

  def uploadWorkgroup(
    user: User, workgroup: FileInfo,
    optName: Option[String], overwrite: Boolean
  ): TELM[List[SupplierLogMessages]] =
    MySafeUploadHandler.handleUpload(user, workgroup.json, optName, overwrite).map { result =>
      // An explicit name wins; otherwise "team.workgroup.json" yields the artifact name "team".
      val artifactName = optName.getOrElse(workgroup.name.stripSuffix(".workgroup.json"))
      // Warn has no case here, so it falls through to the final case and is reported with error =
      // false, unlike in logMatch.
      val log = result.msg match {
        case Error(msg) => SupplierLogMessage(error = true, msg, artifactName)
        case ErrorEx(msg, _) => SupplierLogMessage(error = true, msg, artifactName)
        // The code alone becomes the text, so code 404 is shown as "Error 404".
        case ErrorCode(code, _) => SupplierLogMessage(error = true, "Error " + code, artifactName)
        case msg => SupplierLogMessage(error = false, msg.msg, artifactName)
      }
      Right(List(SupplierLogMessages("Workgroups", List(log))))
    }

  def uploadToSupplier(
    user: User, contents: List[FileInfo], overwrite: Boolean
  ): TELM[List[SupplierLogMessages]] = {
    val all =
      contents.map { content =>
        getSupplier(content.name) match {
          case Some(supplier) =>
            val fLog = supplier.upload(user, content.json, overwrite)
            fLog.map { logMessage =>
              // The artifact name is decoded from the entry's own JSON, not from its file name.
              augmentLogmessage(logMessage, content.json)
            }.map { case LogWithArtifactName(log, artifactName) =>
              SupplierLogMessages(supplier.label, List(logMatch(log, artifactName.name)))
            }
          // An unknown extension does not abort the batch; it adds an error entry under
          // "Workgroups" with artifact "N/A".
          case _ =>
            Task(SupplierLogMessages("Workgroups", List(SupplierLogMessage(
              error = true, s"Unable to find supplier for ${content.name}", "N/A"
            ))))
        }
      }
    // This step always yields Right, so supplier problems surface only as log entries.
    Task.sequence(all).map(Right(_))
  }

  def augmentLogmessage(logMessage: LogMessage, json: Json): LogWithArtifactName =
    json.as[ArtifactName] match {
      // JSON without a decodable name field still logs, with an empty artifact name.
      case Left(_) => LogWithArtifactName(logMessage, ArtifactName(""))
      case Right(name) => LogWithArtifactName(logMessage, name)
    }

  final case class LogWithArtifactName(log: LogMessage, artifactName: ArtifactName)

  def logErrorToGravity(err: String): GravityResponse =
    logMessageToGravity(SupplierLogMessages("Workgroups", List(SupplierLogMessage(
      error = true, err, ""
    ))))

  def logMessageToGravity(logMessage: SupplierLogMessages): GravityResponse =
    logMessagesToGravity(List(logMessage))

  def logMessagesToGravity(logMessages: List[SupplierLogMessages]): GravityResponse = {
    // groupBy merges entries that share a supplier label, keeping the message order within each
    // label, but the order of labels in the output is unspecified.
    val grouped = logMessages.groupBy(_.supplier)
    val merged =
      grouped.map { pair =>
        SupplierLogMessages(pair._1, pair._2.flatMap(_.logs))
      }
    GravityResponse.json(merged.asJson)
  }

  def logMatch(logMessage: LogMessage, artifactName: String): SupplierLogMessage = logMessage match {
    case Error(msg) => SupplierLogMessage(error = true, msg, artifactName)
    // Warnings are deliberately flagged as errors in supplier logs.
    case Warn(msg) => SupplierLogMessage(error = true, msg, artifactName)
    case ErrorEx(msg, _) => SupplierLogMessage(error = true, msg, artifactName)
    // Nested lists are flattened recursively, and each child is combined into an accumulator that
    // starts with only the artifact name set.
    case LogMessageList(list) => list.foldLeft(SupplierLogMessage(artifactName = artifactName)) {
      case (acc, msg) =>
        acc + logMatch(msg, artifactName)
    }
    case msg => SupplierLogMessage(error = false, msg.msg, artifactName)
  }

  final case class WorkgroupInfo(name: String, _id: String)

  final case class ArtifactName(name: String)

  final case class FileInfo(name: String, json: Json)

  def unzip(bytes: Array[Byte]): List[FileInfo] =
    buildZipEntries(new ZipInputStream(new ByteArrayInputStream(bytes)))

  def buildZipEntries(zip: ZipInputStream): List[FileInfo] =
    // getNextEntry returns null at the end of the archive, which Option turns into the Nil
    // terminator.
    Option(zip.getNextEntry) match {
      case None => Nil
      case Some(entry) if entry.isDirectory =>
        buildZipEntries(zip)
      case Some(entry) =>
        buildFileInfo(entry.getName, zip.contents) match {
          case Some(fi) =>
            fi :: buildZipEntries(zip)
          // Entries whose bytes are not valid UTF-8 JSON are dropped silently rather than
          // reported.
          case None =>
            buildZipEntries(zip)
        }
    }

  def buildFileInfo(name: String, bytes: Array[Byte]): Option[FileInfo] =
    parse(new String(bytes, StandardCharsets.UTF_8)).toOption.map(FileInfo(name, _))

  final case class IdName(id: String, name: String)

  def getSupplier(filename: String): Option[ArtifactSupplier] =
    // When extensions overlap, the first matching supplier in artifactSuppliers order wins.
    artifactSuppliers.find(supplier => filename.endsWith(supplier.fileExtension))
}
