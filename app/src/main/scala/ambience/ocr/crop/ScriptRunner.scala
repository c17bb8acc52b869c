/*
 * Runs OCR by writing the image bytes to a temporary PNG and calling the run-tesseract wrapper
 * script, whose stdout becomes the UTF-8 result text. The temporary file and directory are deleted
 * whatever the outcome.
 */
package ambience.ocr.crop

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import ambience.ocr.Util
import ambience.ocr.crop.OCRRunner._
import ambience.ocr.host.OCRJsonHolder
import ambience.ocr.validation.FieldValidationHolder
import com.alvator.arch.{ARM, LoggingHelper2}

import scala.sys.process.{Process, ProcessLogger}
import scala.util.Try

object ScriptRunner extends OCRRunner with LoggingHelper2 {

  def run(ocrHolder:OCRJsonHolder, fh:FieldValidationHolder, bytes:Array[Byte]): Either[String, OCRValue] = ARM.run { implicit arm =>
    val bos = arm manage new ByteArrayOutputStream()
    val outMsg = new StringBuffer()
    val errorMsg = new StringBuffer()
    val cwdOpt = ocrHolder.workingDirectory
    Try {
        val path = Files.createTempDirectory("elx-ocr-")
        val filePath = path.resolve("test.png")
        try {
          // Per-field OCR args, when present, replace the holder's tesseract args rather than
          // adding to them.
          val args = buildARGS(filePath, fh.ocrArgs.getOrElse(ocrHolder.tesseractArgs))
          log.info(s"ScriptRunner running with cwd=${cwdOpt.map(_.getAbsolutePath).getOrElse(".")} , args='$args' on ${bytes.length} bytes")
          Files.write(filePath, bytes)
          // The command's stdout is piped into bos and the logger gathers other output. !< blocks
          // until the process ends and yields its exit code.
          Process(args, cwdOpt) #> bos !< ProcessLogger(out => outMsg append out, err => errorMsg append err)
        } finally {
          // The file is deleted before its directory because a non-empty directory cannot be
          // removed. Deletion errors are ignored.
          Try(Files.deleteIfExists(filePath))
          Try(Files.deleteIfExists(path))
        }
    }.toEither match {
      case Left(ex) =>
        log.error(errorMsg.toString)
        log.error(ex.getMessage)
        // A null exception message becomes "Error".
        Left(Option(ex.getMessage).getOrElse("Error"))
      case Right(exitCode) =>
        if (exitCode == 0)
          Right(OCRValue(new String(bos.toByteArray, StandardCharsets.UTF_8)))
        else
          // Any non-zero exit code is an error that carries the collected output.
          Left(s"Error terminated with exit code$exitCode, err=$errorMsg, out=$outMsg. Check script run-tesseract is installed correctly.")
    }
  }

  /**
   * Produces, for example, "bin/run-tesseract /tmp/elx-ocr-1/test.png stdout --psm 6", relative to
   * the working directory. On Windows it wraps the arguments in quotes for cmd.exe.
   */
  def buildARGS(filePath: Path, targs: String):String = {
    val args = s"${filePath.toAbsolutePath.toString} stdout $targs"
    if (Util.isWindows)
      s"""cmd.exe /c bin\\run-tesseract.bat "$args""""
    else
      s"""bin/run-tesseract $args"""
  }
}
