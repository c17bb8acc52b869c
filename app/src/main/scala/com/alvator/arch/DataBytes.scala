package com.alvator.arch

import java.io.{File, FileInputStream}
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.Files

import scala.language.implicitConversions

import monix.eval.Task
import monix.reactive.Observable

/**
 * A body of bytes: none, held in memory, in a file, or streamed. Every kind can be read as a stream
 * of chunks through `observable`.
 */
sealed trait DataBytes {
  def observable: Observable[Array[Byte]]
}

/**
 * The kinds whose bytes can be had at once, without waiting on a stream.
 */
sealed trait SyncDataBytes extends DataBytes {
  def bytes: Array[Byte]
  /** The number of bytes. */
  def length: Long
}

case object NoDataBytes extends SyncDataBytes {
  val bytes: Array[Byte] = Array.emptyByteArray
  def length: Long = 0L
  def observable: Observable[Array[Byte]] = Observable.empty
}

final case class FullDataBytes(bytes: Array[Byte]) extends SyncDataBytes {
  def length: Long = bytes.length.toLong
  def observable: Observable[Array[Byte]] = Observable.now(bytes)
}

/**
 * The file is read when the bytes are asked for, or opened when the stream is subscribed; the
 * stream closes it at the end.
 */
final case class FileDataBytes(file: File) extends SyncDataBytes {
  def bytes: Array[Byte] = Files.readAllBytes(file.toPath)
  def length: Long = file.length
  def observable: Observable[Array[Byte]] =
    Observable.fromInputStream(Task(new FileInputStream(file)), DataBytes.ChunkSize)
}

final case class ObservableDataBytes(observable: Observable[Array[Byte]]) extends DataBytes

object DataBytes {
  val UTF_8: Charset = StandardCharsets.UTF_8
  val ChunkSize: Int = 64 * 1024

  val empty: DataBytes = NoDataBytes

  def apply(s: String): FullDataBytes = FullDataBytes(s.getBytes(UTF_8))
  def apply(bytes: Array[Byte]): FullDataBytes = FullDataBytes(bytes)
  def apply(file: File): FileDataBytes = FileDataBytes(file)
  def apply(observable: Observable[Array[Byte]]): ObservableDataBytes = ObservableDataBytes(observable)

  /**
   * Gathers every byte into memory; a stream is read to its end, chunks joined in order.
   */
  def toFullT(dataBytes: DataBytes): Task[FullDataBytes] =
    dataBytes match {
      case full: FullDataBytes       => Task.now(full)
      case NoDataBytes               => Task.now(FullDataBytes(NoDataBytes.bytes))
      case FileDataBytes(file)       => Task(FullDataBytes(Files.readAllBytes(file.toPath)))
      case ObservableDataBytes(obs)  =>
        obs.foldLeftL(Array.emptyByteArray)((a, b) => Array.concat(a, b)).map(FullDataBytes(_))
    }

  /**
   * Lets a DataBytes be passed where a stream of chunks is wanted.
   */
  implicit def streamIt(dataBytes: DataBytes): Observable[Array[Byte]] = dataBytes.observable
}
