/*
 * Detects an image MIME type from raw bytes. It asks ImageIO for readers that accept the data and
 * maps the first reader's format name, and bytes it cannot read or recognise fall back to the
 * default type.
 */
package ambience.adhocreport.report.render

import javax.imageio.ImageIO

import com.alvator.arch.{MimeType, MimeTypes}

import java.io.ByteArrayInputStream
import scala.util.Try

object BinaryUtil {
  import scala.jdk.CollectionConverters._
  
  def getMimeType (bytes: Array[Byte]): MimeType = {
    // TODO: Check for non-image!!
    getImageMimeType(bytes).getOrElse(MimeTypes.DEFAULT)
  }

  def getImageMimeType (bytes: Array[Byte]): Option[MimeType] = {
    // Exceptions thrown by ImageIO are caught here and become None.
    Try {
      val imageInput = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))
      try {
        val readers = ImageIO.getImageReaders(imageInput).asScala.toList
        // Readers are disposed and the stream is closed even when the format lookup throws.
        try {
          readers.headOption.map(_.getFormatName).flatMap(_.toLowerCase() match {
            case "bmp" => Some (MimeTypes.BMP)
            case "gif" => Some (MimeTypes.GIF)
            // Both "jpg" and "jpeg" map to the JPEG type.
            case "jpg" => Some (MimeTypes.JPEG)
            case "png" => Some (MimeTypes.PNG)
            case "jpeg" => Some (MimeTypes.JPEG)
            case _ => None
          })
        } finally readers.foreach(_.dispose())
      } finally if (imageInput != null) imageInput.close()
    }.toOption.flatten
  }
}
