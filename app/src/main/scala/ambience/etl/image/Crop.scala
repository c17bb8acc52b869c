/*
 * Crops the image in each record's bytes field to the rectangle set on the step and re-encodes it
 * as PNG. build decodes the step's JSON into Info and maps each record through crop, which does
 * the ImageIO work inside a Task. buildPanel and savePanel show and store the same four integers.
 */
package ambience.etl.image

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.bson.BsonBinary

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import javax.imageio.ImageIO
import scala.util.{Failure, Success, Try}

/** The rectangle x, y, width, height (pixels) of the image in "bytes", as PNG in "bytes" with "mimeType" image/png. */
final object Crop extends PanelBuilder {

  final case class Info(
    x: Int = 0,
    y: Int = 0,
    width: Int = 0,
    height: Int = 0
  )

  val stepType: ETLStepType = ETLStepType("image.Crop")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Step JSON that doesn't decode into Info becomes a build error through error(step).
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    _.mapEval(crop(cxt, info))

  def crop(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    doc.get[BsonBinary]("bytes") match {
      case Some(bytes) =>
        Task(cropBytes(info, bytes.getData)).flatMap {
          case Success(png) => Task.now(doc.updated("bytes" -> png, "mimeType" -> "image/png"))
          // The uncropped image is not passed on as if it were the crop
          case Failure(ex)  => cxt.logRecord(doc -- List("bytes", "mimeType"), Error(s"Can't crop the image: $ex"))
        }
      // A record with no binary value at bytes goes to logRecord as it is, with an Error.
      case None        => cxt.logRecord(doc, Error("Image bytes missing at bytes"))
    }

  def cropBytes(info: Info, bytes: Array[Byte]): Try[Array[Byte]] =
    Try {
      // ImageIO.read returns null when no reader recognises the bytes; the throw turns that into a
      // Failure rather than a null image.
      val image = Option(ImageIO.read(new ByteArrayInputStream(bytes))).getOrElse(throw new IllegalArgumentException("not an image"))
      val out   = new ByteArrayOutputStream
      // getSubimage throws when the rectangle doesn't fit inside the image, for example x 90 with
      // width 20 on an image 100 pixels wide, so that record takes the Failure branch.
      ImageIO.write(image.getSubimage(info.x, info.y, info.width, info.height), "png", out)
      out.toByteArray
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that doesn't decode shows as all zeros.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task(Panel(List(
      PanelItem.integer("x", "X", info.x),
      PanelItem.integer("y", "Y", info.y),
      PanelItem.integer("width", "Width", info.width),
      PanelItem.integer("height", "Height", info.height)
    )))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
