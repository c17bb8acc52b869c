/*
 * Helpers over the three SyncDataBytes cases (empty, in memory, on disk): detect gzip by its two
 * magic bytes, open an input stream, or hand a callback a real file. Any failure while checking
 * counts as not gzipped.
 */
package ambience
package ie

import com.alvator.arch.{FileDataBytes, FullDataBytes, LoggingHelper2, NoDataBytes, SyncDataBytes}
import com.alvator.gravity.Gravity.FileUploadItem

import java.io.{ByteArrayInputStream, File, FileInputStream, InputStream, RandomAccessFile}
import scala.util.Try

object FileUploadUtil extends LoggingHelper2 {

  def isGZipped(data: SyncDataBytes): Boolean = {
    data match {
      case NoDataBytes              => false
      case FullDataBytes(bytes)     => isGZipped(bytes)
      case FileDataBytes(file)      => isGZipped(file)
    }
  }

  def isGZipped(bytes: Array[Byte]): Boolean = {

    Try {
      if (bytes.length >= 2) {
        // Reads the first two bytes as a little-endian value; the masks stop sign extension, so
        // bytes 0x1F, 0x8B give 0x8B1F, equal to GZIP_MAGIC.
        val magic: Int = bytes(0) & 0xff | ((bytes(1) << 8) & 0xff00)
        magic == java.util.zip.GZIPInputStream.GZIP_MAGIC
      } else false
    }.getOrElse(false)
  }

  def isGZipped(file: File): Boolean = {

    Try {
      val raf = new RandomAccessFile(file, "r")
      try {
        // At end of file read returns -1, whose masked bits cannot match, so files under two bytes
        // give false.
        val magic: Int = raf.read() & 0xff | ((raf.read() << 8) & 0xff00)

        magic == java.util.zip.GZIPInputStream.GZIP_MAGIC
      } finally raf.close()
    }.getOrElse(false)
  }

  def getInputStream(file: FileUploadItem): InputStream = getInputStream(file.data)

  def getInputStream(data: SyncDataBytes): InputStream =
    data match {
      case NoDataBytes          => new ByteArrayInputStream(NoDataBytes.bytes)
      case FullDataBytes(bytes) => new ByteArrayInputStream(bytes)
      case FileDataBytes(file)  => new FileInputStream(file)
    }

  /**
   * Empty or in-memory data goes to a temporary file deleted after fn returns or throws; an
   * existing file is passed as is and kept.
   */
  def withFile[T](file: FileUploadItem)(fn: File => T): T =
    file.data match {
      case NoDataBytes          =>
        val tmp = java.nio.file.Files.createTempFile("", "")
        try { fn(tmp.toFile) } finally { tmp.toFile.delete() }
      case FullDataBytes(bytes) =>
        val tmp = java.nio.file.Files.createTempFile("", "")
        java.nio.file.Files.write(tmp, bytes)
        try { fn(tmp.toFile) } finally { tmp.toFile.delete() }
      case FileDataBytes(file)  => fn(file)
    }
}
