/*
 * Computes the SHA-256 digest of a binary field in each record and writes it to another field as
 * base64 text, hex text or raw bytes. build decodes the step's JSON into Info and wraps run as a
 * flow, and run handles each record on its own. buildPanel and savePanel carry the same Info
 * through a form, merging defaults under the stored JSON so that missing keys fall back to them.
 */
package ambience.etl.binary

import java.security.MessageDigest
import java.util.Base64

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}

/** Calculate checksum of bytes fields */
object ChecksumSHA256 extends PanelBuilder {

  /**
   * Empty field or result strings switch the step off in run; format defaults to base64.
   */
  final case class Info(field: String = "", format: String = "base64", result: String = "")
  val InfoJson: Json = Info().asJson

  override val stepType = ETLStepType("binary.ChecksumSHA256")

  // Members declared in ambience.etl.Builder
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json
      .as[Info]
      .left
      .map(error(step, _))
      .map { info => (from: Observable[ETLRecord]) =>
        run(info)(from)
      }
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With no source or target field configured, records pass through untouched.
    if (info.field.isEmpty || info.result.isEmpty) from
    else
      from.map { doc =>
        BsonETL.get(doc, info.field) match {
          case Some(b: BsonBinary) =>
            info.format match {
              case "base64" => BsonETL.put(doc, info.result, BsonString(checksumBase64(b.getData)))
              case "hex"    => BsonETL.put(doc, info.result, BsonString(checksumHex(b.getData)))
              case "bytes"  => BsonETL.put(doc, info.result, BsonBinary(checksumBytes(b.getData)))
            }
          // Records whose field is absent or not binary are returned unchanged.
          case _ => doc
        }
      }
  }

  def checksumBase64(bytes: Array[Byte]): String =
    Base64.getEncoder.encodeToString(checksumBytes(bytes))

  def checksumBytes(bytes: Array[Byte]): Array[Byte] = {
    // A fresh MessageDigest is created per call, since instances hold state and are not
    // thread-safe.
    val md = MessageDigest.getInstance("SHA-256")
    md.digest(bytes)
  }

  def checksumHex(bytes: Array[Byte]): String = {
    checksumBytes(bytes)
      .map { byte =>
        // toUnsignedInt turns byte -1 into 255, giving "ff", and %02x pads 10 to "0a", so a
        // 32-byte digest yields 64 hex characters.
        f"${java.lang.Byte.toUnsignedInt(byte)}%02x"
      }
      .mkString("")
  }

  // Members declared in ambience.etl.serverui.PanelBuilder
  val FormatChoices = List(
    SelectChoice("Base64 String", Json.fromString("base64")),
    SelectChoice("Bytes", Json.fromString("bytes")),
    SelectChoice("Hex String", Json.fromString("hex"))
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Stored keys override defaults; if decoding still fails, the form shows Info() defaults.
    val info = (InfoJson deepMerge step.json).as[Info].toOption.getOrElse(Info())
    import ambience.etl.serverui.PanelItem._
    val field  = text("field", "Bytes Field", info.field)
    val format = select("format", "Result Format", Json.fromString(info.format), FormatChoices)
    val result = text("result", "Result Field", info.result)
    Task {
      Panel(List(field, format, result))
    }
  }

  /**
   * A decode failure comes back as Left with its message; otherwise the step's JSON is replaced by
   * the full, default-filled Info.
   */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      (InfoJson deepMerge results)
        .as[Info]
        .left
        .map(_.message)
        .map(info => step.copy(json = info.asJson))
    }
}
