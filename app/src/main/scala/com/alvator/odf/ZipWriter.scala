/*
 * Writes a Document's parts as a ZIP archive, either to a file or to any output stream. The file
 * variant creates any parent directories, opens a buffered stream and hands it to the stream
 * variant. If that throws, it closes the stream, deletes the partial file and rethrows. The stream
 * variant writes the mimetype part first and then the other parts in their order, and closing the
 * zip also closes the stream passed in.
 */
package com.alvator.odf

import java.util.zip._
import java.io._

import com.alvator.util.FileUtil

object ZipWriter {

  def write(doc: Document, f: File): Unit = {
    // a bare file name has no parent directory to create
    Option(f.getParentFile).foreach(_.mkdirs)
    val bos = new BufferedOutputStream(new FileOutputStream(f))
    try write(doc, bos)
    catch {
      case e: Throwable =>
        FileUtil.close(bos)
        f.delete
        throw e
    }
  }

  def write(doc: Document, os: OutputStream): Unit = {
    val zip = new ZipOutputStream(os)
    // ODF wants the mimetype entry first and stored (not deflated)
    val (mimetype, others) = doc.parts.partition(_.name == "mimetype")
    (mimetype ++ others).foreach(write(zip, _))
    zip.flush
    zip.close
  }

  private def write(zip: ZipOutputStream, part: Part): Unit = {
    val relsEntry = new ZipEntry(part.name)
    // A STORED entry needs its size and CRC set before putNextEntry, so the mimetype part is
    // written once into a buffer to measure it and then written again into the zip; both writes
    // must produce identical bytes.
    if (part.name == "mimetype") {
      val bytes = new ByteArrayOutputStream
      part.write(bytes)
      val crc = new CRC32
      crc.update(bytes.toByteArray)
      relsEntry.setMethod(ZipEntry.STORED)
      relsEntry.setSize(bytes.size)
      relsEntry.setCrc(crc.getValue)
    }
    zip.putNextEntry(relsEntry)
    part.write(zip)
    zip.closeEntry
  }
}
