/*
 * Handles gzip-compressed tar archives. Reading decompresses with "gz" and then parses tar
 * entries; writing builds a tar stream over the given output, and compressor supplies the gzip
 * layer.
 */
package ambience.repository.archive

import java.io.{InputStream, OutputStream}

import com.alvator.arch.MimeType
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveInputStream, ArchiveOutputStream}

object TgzType extends ArchiveType {
  import com.alvator.arch.MimeTypes.{TGZ => TGZ_MIME}
  import ArchiveType._

  val name: String = "tgz"

  val storeFormat: String = "tar"

  val mimeType: MimeType = TGZ_MIME

  /**
   * Derived from name, so "tgz" gives ".tgz".
   */
  val ext: String = s".$name"

  def compressor(os: OutputStream): OutputStream = compressorFactory.createCompressorOutputStream("gz", os)

  def decompressor(in: InputStream): InputStream = compressorFactory.createCompressorInputStream("gz", in)

  def archiveStream(in: InputStream): ArchiveInputStream[TarArchiveEntry] =
    // The cast to tar entries holds because the factory is asked for "tar".
    archiveFactory.createArchiveInputStream("tar", in).asInstanceOf[ArchiveInputStream[TarArchiveEntry]]

  def archiveOutputStream(os: OutputStream): ArchiveOutputStream[_ <: ArchiveEntry] = {
    val tos = new TarArchiveOutputStream(os)
    // GNU mode lets entry paths longer than the 100-character tar name field be written through
    // GNU long-name records, so long paths are kept.
    tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
    tos
  }

  def newArchiveEntry(path: String): ArchiveEntry = new TarArchiveEntry(path)
}
