/*
 * Decompresses a gzipped upload into a new temporary file and returns its path, or None when the
 * upload is not gzipped or decompression fails. When the copy fails, the temp file is deleted
 * before the error propagates to the outer handler. The outer handler logs every failure,
 * including a failure to create the file, and returns None.
 */
package ambience.ie.importdata

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.GZIPInputStream

import ambience.ie.FileUploadUtil.getInputStream
import ambience.ie.FileUploadUtil.isGZipped
import com.alvator.arch.ARM
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.FileUploadItem

object GzipHelper extends LoggingHelper2 {

  def unzipIfNecessary(file: FileUploadItem): Option[Path] =
    if (isGZipped(file.data)) {
      log.info("Unzipping")
      try {
        val path = Files.createTempFile("imported-", ".gzip")
        try {
          ARM.run { arm =>
            val in = arm.manage(new GZIPInputStream(getInputStream(file)))
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING)
          }
        } catch {
          case ex: Exception =>
            Files.deleteIfExists(path)
            throw ex
        }
        Some(path)
      } catch {
        case ex: Exception =>
          log.error("Unzip failed " + ex.getMessage, ex)
          None
      }
    } else None

}
