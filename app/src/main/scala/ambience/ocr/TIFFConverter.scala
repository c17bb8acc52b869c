/*
 * Converts TIFF image bytes to PNG bytes through ImageIO, with both streams managed by ARM.
 */
package ambience.ocr

import java.io._

import javax.imageio.ImageIO
import com.alvator.arch.{ARM, LoggingHelper}

object TIFFConverter extends LoggingHelper {
  def convertToPNG(bytes: Array[Byte]): Array[Byte] = {
    log.info(s"converting TIFF To PNG. TIFF byte length ${bytes.length}")
    // If runOpt yields None, the caller gets an empty array rather than an error.
    ARM.runOpt { arm =>
      val in = arm.manage(new ByteArrayInputStream(bytes))
      val out = arm.manage(new ByteArrayOutputStream())
      val buffImage = ImageIO.read(in)
      ImageIO.write(buffImage, "png", out)
      val outBytes = out.toByteArray
      log.info(s"PNG byte length ${outBytes.length}")
      Some(outBytes)
    }(this).getOrElse(Array.empty)
  }
}
