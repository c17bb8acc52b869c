/*
 * Adds helpers by implicit value classes to File, InputStream, OutputStream and String: reading
 * whole files, wrapping streams in buffered, data or UTF-8 forms, and parsing trimmed numbers.
 */
package com.alvator

import java.io._
import java.nio.charset.StandardCharsets
import java.nio.file.Files

package object arch {

  implicit class enrichFile(val file: File) extends AnyVal {
    def data: Array[Byte] = Files.readAllBytes(file.toPath)
    def text: String = new String(data, StandardCharsets.UTF_8)
    def input: InputStream = new FileInputStream(file)
    /**
     * Each call opens a new stream that the caller must close, and an existing file is truncated.
     */
    def output: OutputStream = new FileOutputStream(file)
    /** The files and folders in the folder; none for a file. */
    def children: List[File] = Option(file.listFiles).toList.flatten
  }

  implicit class enrichInputStream(val is: InputStream) extends AnyVal {
    /** Reads to the end; the stream is left open. */
    def contents: Array[Byte] = is.readAllBytes()
    def text: String = new String(contents, StandardCharsets.UTF_8)
    /**
     * Copies the rest of the stream and returns the number of bytes copied; neither stream is
     * closed.
     */
    def copyTo(os: OutputStream): Long = is.transferTo(os)
    def buffered: BufferedInputStream = new BufferedInputStream(is)
    def data: DataInputStream = new DataInputStream(is)
  }

  implicit class enrichOutputStream(val os: OutputStream) extends AnyVal {
    def buffered: BufferedOutputStream = new BufferedOutputStream(os)
    def buffered(size: Int): BufferedOutputStream = new BufferedOutputStream(os, size)
    def utf8: OutputStreamWriter = new OutputStreamWriter(os, StandardCharsets.UTF_8)
    def data: DataOutputStream = new DataOutputStream(os)
  }

  implicit class richWrapper(val s: String) extends AnyVal {
    /**
     * Trims first, so " 42 " gives Some(42); text that is not a whole number, or that overflows
     * Int, gives None.
     */
    def toOptInt: Option[Int] = s.trim.toIntOption
    def toOptLong: Option[Long] = s.trim.toLongOption
  }
}
