/*
 * Wraps an in-memory byte array as an sshj LocalSourceFile that describes one regular file with
 * fixed 0644 permissions.
 */
package ambience.etl.sftp

import java.io.{ByteArrayInputStream, InputStream}

import net.schmizz.sshj.xfer.{LocalFileFilter, LocalSourceFile}

class SourceBytes(name: String, bytes: Array[Byte]) extends LocalSourceFile {
  override def getName: String = name

  override def getLength: Long = bytes.length.toLong

  /**
   * Each call returns a new stream starting at offset 0, so the content can be read more than
   * once.
   */
  override def getInputStream: InputStream = new ByteArrayInputStream(bytes)

  // 0644 (rw-r--r--)
  override def getPermissions: Int = 420

  override def isFile: Boolean = true

  override def isDirectory = false

  override def getChildren(filter: LocalFileFilter): java.lang.Iterable[_ <: LocalSourceFile] = throw new UnsupportedOperationException

  override def providesAtimeMtime(): Boolean = false

  override def getLastAccessTime: Long = System.currentTimeMillis()

  override def getLastModifiedTime: Long = System.currentTimeMillis()
}
