/*
 * Writes each regular file under dir, except those whose own name starts with a dot, into a zip at
 * zipDir, naming entries by their path relative to dir. The file list is collected before the
 * output is opened, the streams are closed in finally, and IOExceptions are logged and rethrown.
 */
package ambience.themes.management

import java.io.{FileOutputStream, IOException}
import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.alvator.arch.LoggingHelper2

object ZipHelper extends LoggingHelper2 {
  import scala.jdk.CollectionConverters._
  
  def zipDirectory(dir: Path, zipDir: Path): Unit = {
    try {
      val fileList = Files.walk(dir)
        .filter((p: Path) => {
          Files.isRegularFile(p)
        })
        .filter((p: Path) => {
          !p.getFileName.toString.startsWith(".")
        })
        .iterator().asScala.toList

      val fos: FileOutputStream = new FileOutputStream(zipDir.toFile)
      val zos: ZipOutputStream = new ZipOutputStream(fos)
      try {
      fileList.foreach(filePath => {
        // Dropping dir's name count of leading segments gives the entry name; with dir /t and file
        // /t/css/a.css the entry becomes css/a.css.
        val relPathStr = filePath.subpath(dir.getNameCount, filePath.getNameCount).toString
        val ze: ZipEntry = new ZipEntry(relPathStr)
        zos.putNextEntry(ze)
        val bytes: Array[Byte] = Files.readAllBytes(filePath)
        zos.write(bytes)

        zos.closeEntry()
      })

      } finally {
        zos.close()
        fos.close()
      }
    }
    catch {
      // Errors are logged and rethrown, so the caller's task fails instead of serving a partial zip.
      case ex: IOException =>
        log.error("Error Zipping files", ex)
        throw ex
    }
  }

}
