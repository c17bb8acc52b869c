/*
 * Defines an ETL step that encrypts each record's message field with the certificate bytes and
 * signs it with the key bytes, both read from other fields, then writes the result as binary into
 * an output field. buildPanel shows the four field names for editing, and savePanel decodes the
 * edited values back into the step's JSON. build decodes that same JSON into Info and returns a
 * flow that runs run over the record stream.
 */
package ambience.etl.pgp

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.{BuildError, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LogMessage.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBinary

object EncryptMessage extends PanelBuilder:
  val stepType = ETLStepType("pgp.EncryptMessage")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // If the stored JSON does not decode, the panel falls back to Info's defaults instead of
    // failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val messageField = PanelItem.text("messageField", "Message Field", info.messageField)
    val keyField = PanelItem.text("keyField", "Key (Pte) Field", info.keyField)
    val certField = PanelItem.text("certField", "Cert. (Pub) Field", info.certField)
    val outputField = PanelItem.text("outputField", "Output Field", info.outputField)

    Task(Panel(List(messageField, keyField, certField, outputField)))

  end buildPanel

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with the decoder's message; on success the step's JSON is
      // replaced by the re-encoded Info.
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        error(step),
        info => from => run(cxt)(info)(from)
      )

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Fields are checked in this order, so with default Info the empty messageField is reported
    // first and no record is transformed.
    if info.messageField.isEmpty then cxt.logStart(from, Error("Missing message field"))
    else if info.certField.isEmpty then cxt.logStart(from, Error("Missing cert field"))
    else if info.keyField.isEmpty then cxt.logStart(from, Error("Missing key field"))
    else if info.outputField.isEmpty then cxt.logStart(from, Error("Missing output field"))
    else
      // If any lookup yields None, or the encryptor returns null, the record passes through
      // unchanged rather than being dropped.
      from.map(doc =>
        (
          for
            msgBytes <- PGPCategory.getStringBytes(doc, info.messageField)
            cert <- PGPCategory.getUnarmoredBytes(doc, info.certField)
            key <- PGPCategory.getUnarmoredBytes(doc, info.keyField)
            bytes <- Option(
              PGPCategory.sopImpl.encrypt
                .withCert(cert)
                .signWith(key)
                .plaintext(msgBytes)
                .getBytes
            )
          yield BsonETL.put(doc, info.outputField, BsonBinary(bytes))
        ).getOrElse(doc)
      )

  end run

  /**
   * All four values are record field names, not data.
   */
  case class Info(
      messageField: String = "",
      certField: String = "cert",
      keyField: String = "key",
      outputField: String = ""
  )
