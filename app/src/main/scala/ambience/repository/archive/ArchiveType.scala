/*
 * Describes each archive format the repository can read and write: its name, MIME type, file
 * extension, compression wrappers, archive stream builders and entry factory. The companion object
 * lists the known formats and looks one up by MIME type or name. It also holds one compressor
 * factory and one archive factory, which the format objects import and share.
 */
package ambience.repository.archive

import java.io.{InputStream, OutputStream}

import com.alvator.arch.{LoggingHelper2, MimeType}
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveInputStream, ArchiveOutputStream, ArchiveStreamFactory}
import org.apache.commons.compress.compressors.CompressorStreamFactory

trait ArchiveType {
  def name: String

  def storeFormat: String

  def mimeType: MimeType

  def ext: String

  /**
   * Wraps the given stream so that bytes written to the result are compressed in this format;
   * decompressor is the reading counterpart.
   */
  def compressor(os: OutputStream): OutputStream

  def archiveStream(in: InputStream): ArchiveInputStream[_ <: ArchiveEntry]

  def archiveOutputStream(os: OutputStream): ArchiveOutputStream[_ <: ArchiveEntry]

  def decompressor(input: InputStream): InputStream

  def newArchiveEntry(path: String): ArchiveEntry
}

object ArchiveType extends LoggingHelper2 {
  /**
   * Lookups scan this list in order and return the first match, or None when no format matches.
   */
  val all: List[ArchiveType] = List(ZipType, Bzip2Type, TgzType)

  def fromMimeType(mt: MimeType): Option[ArchiveType] = all.find(_.mimeType == mt)

  def fromName(n: String): Option[ArchiveType] = all.find(_.name == n)

  val compressorFactory = new CompressorStreamFactory

  val archiveFactory = new ArchiveStreamFactory
}
