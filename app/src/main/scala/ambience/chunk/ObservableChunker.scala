package ambience.chunk

import monix.reactive.Observable

import scala.collection.mutable.ArrayBuffer

/**
  * Group an observable of byte arrays such that each output byte arrays
  * has length chunkSize (except the last one)
  *
  * @param chunkSize desired size of output byte arrays
  */
class ObservableChunker(chunkSize: Int) {
  def apply(in: Observable[Array[Byte]]): Observable[Array[Byte]] = {
    val buffer = new ArrayBuffer[Byte]

    in.flatMap { (bytes: Array[Byte]) =>
      val outBuffer = new ArrayBuffer[Array[Byte]]

      var available = bytes
      var buffLen = buffer.length

      // chunkSize must be positive, or this loop never ends. Example with chunkSize 4, 3 bytes
      // buffered and 6 arriving: emit 4, then emit 4 more, and keep 1.
      while (buffLen + available.length >= chunkSize) {
        val extra = chunkSize - buffLen
        val (add, next) = available splitAt extra
        buffer ++= add
        available = next
        // toArray copies, so clearing the buffer leaves the emitted chunk intact.
        outBuffer += buffer.toArray
        buffer.clear()
        buffLen = 0
      }
      buffer ++= available

      Observable fromIterable outBuffer
    } ++ {
      if (buffer.nonEmpty) Observable.now(buffer.toArray)
      else Observable.empty
    }
  }
}
