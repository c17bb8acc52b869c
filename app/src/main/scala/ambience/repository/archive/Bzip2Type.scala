/*
 * Handles bzip2-compressed tar archives. The tar layer comes from the shared archive factory when
 * reading and from a TarArchiveOutputStream when writing, while the compressor wrappers add or
 * strip the bzip2 layer.
 */
package ambience.repository.archive

import java.io.{InputStream, OutputStream}

import com.alvator.arch.MimeType
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveInputStream, ArchiveOutputStream}

object Bzip2Type extends ArchiveType {
  import com.alvator.arch.MimeTypes.{BZIP2 => BZIP2_MIME}
  import ArchiveType._

  val name: String = "bzip2"

  val storeFormat: String = "tar"

  val mimeType: MimeType = BZIP2_MIME

  /**
   * Derived from name, so "bzip2" gives ".bzip2".
   */
  val ext: String = s".$name"

  def compressor(os: OutputStream): OutputStream = compressorFactory.createCompressorOutputStream("bzip2", os)

  def decompressor(in: InputStream): InputStream = compressorFactory.createCompressorInputStream("bzip2", in)

  def archiveStream(in: InputStream): ArchiveInputStream[TarArchiveEntry] =
    // The factory result is typed only loosely, so it is cast to tar entries; the cast holds
    // because "tar" is requested.
    archiveFactory.createArchiveInputStream("tar", in).asInstanceOf[ArchiveInputStream[TarArchiveEntry]]

  /**
   * The tar stream keeps the library's default long-file mode here, unlike TgzType, which switches
   * to GNU mode.
   */
  def archiveOutputStream(os: OutputStream): ArchiveOutputStream[_ <: ArchiveEntry] = new TarArchiveOutputStream(os)

  def newArchiveEntry(path: String): ArchiveEntry = new TarArchiveEntry(path)
}
