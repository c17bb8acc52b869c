/*
 * Like SourceBytes, but the file content is a vector of byte chunks that sshj reads as one
 * concatenated stream, in vector order.
 */
package ambience.etl.sftp

import java.io.{ByteArrayInputStream, InputStream, SequenceInputStream}
import java.util.Collections

import net.schmizz.sshj.xfer.{LocalFileFilter, LocalSourceFile}

import scala.jdk.CollectionConverters._

class SourceVectorBytes(name: String, bytes: Vector[Array[Byte]]) extends LocalSourceFile {
  override def getName: String = name

  // Total number of bytes across all chunks
  override def getLength: Long = bytes.map(b => if (b == null) 0L else b.length.toLong).sum

  override def getInputStream: InputStream = {
    // SequenceInputStream drains each chunk stream before moving to the next, and a fresh set of
    // streams is built on each call.
    val iss = Collections.enumeration(bytes.map(b => new ByteArrayInputStream(b)).asJava)
    new SequenceInputStream(iss)
  }

  // 0644 (rw-r--r--)
  override def getPermissions: Int = 420

  override def isFile: Boolean = true

  override def isDirectory = false

  override def getChildren(filter: LocalFileFilter): java.lang.Iterable[_ <: LocalSourceFile] = throw new UnsupportedOperationException

  override def providesAtimeMtime(): Boolean = false

  override def getLastAccessTime: Long = System.currentTimeMillis()

  override def getLastModifiedTime: Long = System.currentTimeMillis()
}
