/*
 * Describes the zip format for the archive code: reads go through the shared archive factory under
 * the "zip" key, writes wrap the output in a zip archive stream, and new entries are built from
 * their paths.
 */
package ambience
package repository
package archive

import com.alvator.arch._

import java.io._
import MimeTypes._
import org.apache.commons.compress.archivers.{ArchiveEntry, ArchiveInputStream, ArchiveOutputStream}
import org.apache.commons.compress.archivers.zip.{ZipArchiveEntry, ZipArchiveOutputStream}

object ZipType extends ArchiveType {

    val name        = "zip"
    val storeFormat = "zip"
    val mimeType    = ZIP

    /**
     * Derived from name, so this gives ".zip".
     */
    override
    val ext = s".$name"

    // Zip archives compress their own entries, so the streams pass through unchanged
    def compressor(os: OutputStream): OutputStream = os

    def decompressor(in: InputStream): InputStream = in

    def archiveStream(in: InputStream): ArchiveInputStream[ZipArchiveEntry] = ArchiveType.archiveFactory.
                                                            createArchiveInputStream("zip", in)

    def archiveOutputStream(os: OutputStream): ArchiveOutputStream[_ <: ArchiveEntry] = new ZipArchiveOutputStream(os)

    /**
     * The path becomes the entry name; a trailing slash makes a directory entry.
     */
    def newArchiveEntry(path: String): ArchiveEntry = new ZipArchiveEntry(path)

}
