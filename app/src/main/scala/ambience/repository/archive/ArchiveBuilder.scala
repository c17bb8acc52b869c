/*
 * Zips a directory tree into one archive file, creating the output's parent folders first. apply
 * opens the zip stream under ARM and passes the root's absolute-path length to write, which
 * recurses depth-first and names each entry by its path relative to that root.
 */
package ambience.repository.archive

import java.io.{BufferedOutputStream, File, FileOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.alvator.arch.{ARM, enrichFile}

object ArchiveBuilder {

  def apply(in: File, out: File): Unit = {
    out.getParentFile.mkdirs()
    ARM.run {
      arm =>
        val zos = arm.manage(new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out))))
        write(in.getAbsolutePath.length, in, zos)
    }
  }

  def write(prefixLen: Int, in: File, out: ZipOutputStream): Unit = {
    // For root /tmp/a (prefixLen 6), /tmp/a/b/c.txt becomes "b/c.txt"; the root itself becomes
    // empty and gets no entry.
    val relativeName = SafeName.unsafe(in.getAbsolutePath.substring(prefixLen).stripPrefix(File.separator))
    if (in.isDirectory) {
      if (relativeName.nonEmpty) {
        out.putNextEntry(new ZipEntry(relativeName + "/"))
        out.closeEntry()
      }
      in.children.foreach(write(prefixLen, _, out))
    }
    else {
      out.putNextEntry(new ZipEntry(relativeName))
      out.write(in.data)
      out.closeEntry()
    }
  }
}
