/*
 * Turns an image reference string into a decoded image, or None when it cannot. Inline base64 PNG
 * and JPEG data URIs are decoded in memory, and any other string is treated as a URL and read by
 * ImageIO. Every failure is logged and swallowed.
 */
package ambience.layout.xlsx

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.Base64

import com.alvator.arch.LoggingHelper2

import javax.imageio.ImageIO
import scala.util.{Failure, Success, Try}

object ImageLoader extends LoggingHelper2 {
  def loadImage(url: String): Option[BufferedImage] = {
    if (url.startsWith("data:image/png;base64,")) {
      val decoder = Base64.getDecoder
      val bytes = Try(decoder.decode(url.stripPrefix("data:image/png;base64,")))
      // Try.map also catches read errors, and a null from ImageIO.read (unrecognised bytes)
      // becomes None without logging.
      bytes.map(b => ImageIO.read(new ByteArrayInputStream(b))) match {
        case Success(value) =>
          Option(value)
        case Failure(ex) =>
          log.error(s"Unable to decode png loadImage($url): $ex")
          None
      }
    } else if (url.startsWith("data:image/jpeg;base64,")) {
      val decoder = Base64.getDecoder
      val bytes = Try(decoder.decode(url.stripPrefix("data:image/jpeg;base64,")))
      bytes.map(b => ImageIO.read(new ByteArrayInputStream(b))) match {
        case Success(value) =>
          Option(value)
        case Failure(ex) =>
          log.error(s"Unable to decode jpeg loadImage($url): $ex")
          None
      }
    } else {
      Try(ImageIO.read(new URL(url))) match {
        case Success(value) =>
          Option(value)
        case Failure(ex) =>
          log.error(s"Unable to process loadImage($url): $ex")
          None
      }
    }
  }
}
