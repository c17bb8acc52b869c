/*
 * Streams a file as gzip bytes by building the header, raw deflate body and CRC32/size trailer
 * around a stateful compressor, and unpacks gzip data into a file. One GZipCompressor serves one
 * stream: header first, then process on each chunk in order, then end once, since end frees the
 * deflater.
 */
package ambience
package ie

import java.io.{ByteArrayOutputStream, File, FileInputStream, FileOutputStream}
import java.util.zip.{CRC32, Deflater, GZIPInputStream}

import com.alvator.arch.{ARM, SyncDataBytes}
import monix.eval.Task
import monix.reactive.Observable
import FileUploadUtil._

import scala.annotation.tailrec

object Compression {

  /**
   * Concatenation keeps the order header, compressed chunks, trailer; end runs only after the file
   * is fully read.
   */
  def gzipO(file: File): Observable[Array[Byte]] = {
    val compressor = new GZipCompressor()
    Observable(compressor.header) ++
      Observable.fromInputStream(Task(new FileInputStream(file))).map(compressor.process) ++
      Observable.eval(compressor.end())
  }

  def gunzip(in: SyncDataBytes, out: File): Unit = {
    ARM.run { arm =>
      val fis = arm.manage(new GZIPInputStream(getInputStream(in)))
      val fos = arm.manage(new FileOutputStream(out))
      fis.transferTo(fos)
    }
  }

  class GZipCompressor {
    val deflater: Deflater = new Deflater(Deflater.BEST_COMPRESSION, true)
    val checkSum: CRC32    = new CRC32
    private var bytesRead: Long = 0
    // gzip header: magic number, deflate method, no flags, no timestamp
    val header: Array[Byte] = Array[Int](0x1F, 0x8B, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0, 0).map(_.toByte)

    def process(in: Array[Byte]): Array[Byte] = {
      checkSum.update(in)
      bytesRead += in.length
      deflater.setInput(in)
      getOutput(new ByteArrayOutputStream()).toByteArray
    }

    /**
     * finish makes deflate emit the remaining data and final block before the deflater is freed;
     * the trailer goes last.
     */
    def end(): Array[Byte] = {
      deflater.finish()
      val ret = getOutput(new ByteArrayOutputStream())
      deflater.end()
      ret.write(trailer())
      ret.toByteArray
    }

    // gzip trailer: CRC32 and uncompressed size, little-endian
    private def trailer(): Array[Byte] = {
      val crc = checkSum.getValue.toInt
      // Sizes past 2^32 bytes wrap, as gzip stores the length modulo 2^32.
      val tot = bytesRead.toInt
      def int32(i: Int): Array[Byte] = {
        Array(i.toByte, (i >> 8).toByte, (i >> 16).toByte, (i >> 24).toByte)
      }
      int32(crc) ++ int32(tot)
    }

    @tailrec
    final def getOutput(baos: ByteArrayOutputStream): ByteArrayOutputStream = {
      // Loops until deflate returns zero, which happens once the deflater needs more input or,
      // after finish, is done.
      if (drain(baos) > 0) getOutput(baos)
      else baos
    }

    def drain(baos: ByteArrayOutputStream): Int = {
      val buffer = new Array[Byte](1024 * 100)
      val len = deflater.deflate(buffer)
      baos.write(buffer, 0, len)
      len
    }
  }
}
