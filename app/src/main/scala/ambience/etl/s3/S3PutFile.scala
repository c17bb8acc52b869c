/*
 * Uploads, for each ETL record, the local file that the record names to S3, and offers a settings
 * panel for the step. Panel and build code merge the stored step JSON over the Info defaults. The
 * flow from build runs processDoc on each record through mapEval. processDoc passes the filename
 * field to handleFile, which puts the file under the configured bucket and key and replaces the
 * record with a summary. A missing filename, an unreadable file or an exception becomes an error
 * log, and the incoming record passes through unchanged.
 */
package ambience.etl.s3

import cats.implicits._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.etl.s3.S3Builder._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest

import java.io.File
import java.util

object S3PutFile extends PanelBuilder with LoggingHelper2 {
  val hasMime = true

  import S3Category._

  val stepType = ETLStepType("s3.PutFile")

  final case class Info(
      override val region: String = "",
      override val access: String = "",
      override val secret: String = "",
      override val bucket: String = "",
      override val path: String = "",
      override val roleArn: String = "",
      override val roleSessionName: String = "",
      override val stsServiceEndpoint: String = "",
      val mimeType: String = "application/octet-stream",
      val fileField: String = "")
      extends AWSInfo

  /**
   * Holds every default; deepMerge lets stored JSON override only the keys it has, so a step saved
   * with just bucket still decodes, with mimeType application/octet-stream.
   */
  val InfoJson: Json = Info().asJson

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A decode failure shows a blank Info instead of failing the panel.
    val info       = InfoJson.deepMerge(step.json).as[Info].toOption.getOrElse(Info())
    val coreFields = buildStandardPanelItems(info)

    val mimeTypeField = PanelItem.text("mimeType", "MimeType Field", info.mimeType)
    val fileField     = PanelItem.text("fileField", "File Field", info.fileField)

    val fields = coreFields ++ List(mimeTypeField, fileField)

    Task(Panel(fields))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // Decode errors become the Left message; on success the whole Info, defaults included, is
      // written back into the step.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // The returned flow closes over one decoded Info, so every record uses the same settings.
    json.as[Info].bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The secret is masked before logging.
    log.debug(s"S3 upload file run ${info.copy(secret = "****")}")
    from.mapEval(processDoc(cxt, info))
  }

  def processDoc(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // The uploaded file's name is read from the record's configured field
    val msg: DocMsg =
      try
        client(info) { s3Client =>
          // The configured field only names the local file; it does not pick the S3 key.
          doc.get[BsonString](info.fileField).map(_.getValue) match {
            case Some(filename) => handleFile(doc, s3Client, info, new File(filename))
            case None           => DocMsg(doc, LogMessage.Error("No filename found"))
          }
        }
      catch {
        // Catches exceptions from creating the client or from putObject, keeping the original
        // record.
        case ex: Exception =>
          DocMsg(
            doc,
            LogMessage.ErrorEx(s"Can't upload bytes to ${info.location} - check s3  restrictions. ${ex.getMessage}", ex))
      }

    // Logs the outcome, then emits the record it carries.
    cxt.logT(msg.msg).as(msg.doc)
  }

  def handleFile(doc: ETLRecord, s3Client: S3Client, infoParams: Info, file: File): DocMsg =
    if (canRead(file)) {
      val contentLength = file.length

      val metadata: util.HashMap[String, String] = new util.HashMap[String, String]()
      metadata.put("Content-Length", String.valueOf(contentLength))

      val msg = LogMessage.Info(s"Put file ${infoParams.location}, byte size is $contentLength.")
      val req: PutObjectRequest = PutObjectRequest
        .builder()
        .bucket(infoParams.bucket)
        .key(infoParams.path)
        .metadata(metadata)
        .contentType(infoParams.mimeType)
        .build()

      s3Client.putObject(req, RequestBody.fromFile(file))

      // The emitted record replaces the input, so none of the input's fields are carried forward.
      DocMsg(buildRecord(infoParams, contentLength), msg)
    } else {
      // No upload is attempted for an unreadable file.
      DocMsg(doc, LogMessage.Error(s"Can't read file ${file.getAbsolutePath}"))
    }

  def buildRecord(infoParams: AWSInfo, contentLength: Long): ETLRecord = {
    ETLRecord(
      "region" -> BsonString(infoParams.region),
      "bucket" -> BsonString(infoParams.bucket),
      "path" -> BsonString(infoParams.path),
      "length" -> BsonInt64(contentLength))
  }

}
