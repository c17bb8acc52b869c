package ambience.ocr

import java.awt.{Color, Font}
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

import ambience.TestPlatform
import ambience.ocr.crop.OCRRunner
import ambience.ocr.host.OCRJsonHolder
import ambience.ocr.validation.FieldValidationHolder
import io.circe.Json

/** The OCR engine: a cropped image read by Tesseract through the part's bin/run-tesseract script. */
class OCRRunnerTest extends munit.FunSuite {
  // the folder holding bin/run-tesseract, as a host's ocr.working-directory names it
  val installDir = TestPlatform.sourceMain
  installDir.resolve("bin/run-tesseract").toFile.setExecutable(true)

  import OCRRunnerTest.png

  test("a cropped image is read by the script runner, the field's own arguments replacing the host's") {
    val host  = OCRJsonHolder(Json.obj("working-directory" -> Json.fromString(installDir.toString),
      "tesseractArgs" -> Json.fromString("--psm 99")))
    val field = FieldValidationHolder(Json.obj("ocrArgs" -> Json.fromString("--psm 7")))
    assertEquals(OCRRunner(host, field, png("4711")).map(_.value.trim), Right("4711"))
    assert(OCRRunner(host, FieldValidationHolder(Json.obj()), png("4711")).isLeft)
  }
}

object OCRRunnerTest {
  /** A scan of one line of black text on white, as PNG. */
  def png(text: String): Array[Byte] = {
    val img = new BufferedImage(360, 100, BufferedImage.TYPE_INT_RGB)
    val g   = img.createGraphics()
    g.setColor(Color.WHITE); g.fillRect(0, 0, 360, 100)
    g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56)); g.drawString(text, 30, 72)
    val out = new ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    out.toByteArray
  }
}
