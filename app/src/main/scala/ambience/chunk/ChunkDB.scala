/*
 * Stores content-addressed byte chunks in a MongoDB collection, one document per chunk, keyed by
 * the chunk id with the bytes kept as binary. Writes split their input (an Observable, a file or a
 * stream) into pieces of at most chunkSize bytes. Each piece becomes a Chunk, and the pieces are
 * inserted one after another, so the ids come back as a list in input order. Reads fetch chunks by
 * id and rebuild each one from its stored bytes, rejecting any chunk whose recomputed id differs
 * from its key. validateAll walks every stored id in batches to report such mismatches.
 */
package ambience

package chunk

import ambience.chunk.ChunkAPI._
import ambience.util.DuplicateKeyHandler
import com.alvator.arch.LoggingMixin
import com.alvator.arch._
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections}

import java.io._

class ChunkSHAException(val expected: ChunkId, val was: ChunkId)
  extends IllegalStateException("Bad document\n expected sha: " + expected + "\nwas: " + was)

class ChunkNotFoundException(val expected: ChunkId)
  extends IllegalStateException(s"Chunk ${expected.value} not found")

class ChunkDB(val mongoDB: MongoDB, collectionName: String, val chunkSize: Int) extends ChunkBuilder {
  // The self-type means instances must be created with LoggingMixin mixed in, because get and
  // validation write to its log.
  this: LoggingMixin ⇒

  import mongoDB._

  val chunks: RichMongoCollection = database.getRichCollection(collectionName)

  def init(): Unit = {}

  init()

  def buildChunk(bytes: Array[Byte]): Chunk = DefaultChunkBuilder.buildChunk(bytes)

  def write(in: Observable[Array[Byte]]): Task[List[ChunkId]] =
    writeFromChunks(new ObservableChunker(chunkSize)(in).map(buildChunk))

  def writeFromChunks(in: Observable[Chunk]): Task[List[ChunkId]] = in.mapEval(insert).toListL

  def writeFile(file: File): Task[List[ChunkId]] = {
    // A file no longer than chunkSize is read whole and stored as one chunk; a larger file is
    // streamed through one reused buffer.
    if (file.length() <= chunkSize) {
      val chunk = buildChunk(file.data)
      insert(chunk).map { _ ⇒ List(chunk.id) }
    } else {
      val chunkBuffer = new Array[Byte](chunkSize)
      val fis = new FileInputStream(file)
      def loop(): Task[List[ChunkId]] = {
        val bytesRead = fis.read(chunkBuffer)
        if (bytesRead <= 0) Task.now(Nil)
        else if (bytesRead < chunkSize) {
          // A read shorter than chunkSize ends the loop: this piece is inserted and no further
          // read follows. take copies only the bytes read, so stale buffer contents never enter
          // the chunk.
          val dst = chunkBuffer.take(bytesRead)
          val chunk = buildChunk(dst)
          insert(chunk).map { _ ⇒ List(chunk.id) }
        }
        else {
          val chunk = buildChunk(chunkBuffer)
          val fs = insert(chunk).map { _ ⇒ chunk.id }
          // Each insert completes before the next read, so ids keep file order, e.g. a file of two
          // and a half chunks yields three ids, full, full, partial.
          for {s ← fs; rest ← loop()} yield s :: rest
        }
      }
      // The stream is closed on both success and failure, and the original error is rethrown after
      // closing.
      loop().map { fs ⇒ fis.close(); fs } onErrorHandle { e ⇒
        fis.close()
        throw e
      }
    }
  }

  def writeFromInputStream(is: InputStream): Task[List[ChunkId]] = {
    val chunkBuffer = new Array[Byte](chunkSize)

    def loop(): Task[List[ChunkId]] = {
      val len = is.read(chunkBuffer)
      if (len > 0) {
        // Unlike writeFile, a short read doesn't stop this loop; reading continues until read
        // returns 0 or -1.
        val chunk = if (len < chunkSize) buildChunk(chunkBuffer take len) else buildChunk(chunkBuffer)
        val fs = insert(chunk).map { _ ⇒ chunk.id }

        for {s ← fs; rest ← loop()} yield s :: rest
      }
      else Task.now(Nil)
    }

    loop()
  }

  /**
   * Feeds the stored chunk's bytes followed by the stream into writeFromInputStream, giving fresh
   * chunk ids; the original chunk stays in the collection.
   */
  def append(sha: ChunkId, is: InputStream): Task[List[ChunkId]] = {
    get(sha).flatMap {
      case Some(chunk) => writeFromInputStream(new SequenceInputStream(new ByteArrayInputStream(chunk.bytes), is))
      case None        => throw new IllegalArgumentException("Append found no sha: " + sha)
    }
  }

  def read(shas: List[ChunkId]): Observable[Chunk] = {
    // Inner observables are concatenated, so chunks are emitted in the order of shas; a missing id
    // fails the whole stream with ChunkNotFoundException.
    Observable.fromIterable(shas).flatMap { sha ⇒
      Observable.fromTask {
        get(sha).flatMap {
          case Some(chunk) ⇒ Task.now(chunk)
          case None        ⇒ Task.raiseError(new ChunkNotFoundException(sha))
        }
      }
    }
  }

  def readToFile(shas: List[ChunkId], file: File): Task[Unit] = {
    val fos = new BufferedOutputStream(new FileOutputStream(file))
    readToOutputStream(shas, fos).map(_ ⇒ fos.close()) onErrorHandle { e ⇒
      fos.close()
      throw e
    }
  }

  def readToOutputStream(shas: List[ChunkId], os: OutputStream): Task[Unit] = {
    // Chunk bytes are written in order; the caller's stream is left open.
    read(shas).map { chunk ⇒ os.write(chunk.bytes) }.completedL
  }

  def insert(c: Chunk): Task[ChunkId] = {
    for {
      // Checking first stores identical content once; a duplicate-key error from a concurrent
      // insert of the same id goes to DuplicateKeyHandler.
      exists <- chunks.findO(whereId(c.id.value)).firstOptionL.map(_.isDefined)
      _ ← {
        if (!exists) {
          chunks.insertOneT(toChunkDoc(c)).map { _ => c.id }
            .onErrorRecover(DuplicateKeyHandler(c.id))
        }
        else Task.unit
      }
    } yield c.id
  }

  def get(id: ChunkId): Task[Option[Chunk]] = {
    // toChunk runs on each fetched document, so a corrupt chunk fails with ChunkSHAException;
    // every error is logged and rethrown.
    chunks.findO(whereId(id.value)).map(toChunk).
        firstOptionL.
        onErrorRecover {
          case ex ⇒
            log.error(s"Error loading sha=$id")
            throw ex
        }
  }

  def names: Task[Set[ChunkId]] = {
    chunks
        .findO(FindOptions.projections(Projections.include("_id")))
        .map { doc ⇒ ChunkId(doc("_id").asString.getValue) }
        .toListL.map { _.toSet }
  }

  def delete(id: ChunkId): Task[Unit] = chunks.deleteOneT(whereId(id.value)).map { _ ⇒ () }

  def toChunkDoc(c: Chunk): Document = {
    val doc = new BsonDocument()
    doc.append("_id", new BsonString(c.id.value))
    doc.append("bytes", new BsonBinary(c.bytes))
    Document(doc)
  }

  def toChunk(doc: Document): Chunk = {
    val id = ChunkId(doc("_id").asString.getValue)
    val ch = buildChunk(doc("bytes").asBinary.getData)
    // buildChunk recomputes the id from the bytes, and it must equal the stored key.
    if (ch.id != id) throw new ChunkSHAException(id, ch.id)
    else ch
  }

  def validateAll(): Task[Unit] = {
    names.flatMap { ids ⇒
      log.info(s"Validating ${ids.size} chunks")
      validateLoop(ids.toList)
    }
  }

  // Validates chunks in parallel batches of 50
  private def validateLoop(ids: List[ChunkId]): Task[Unit] = {
    if (ids.isEmpty) Task.unit
    else {
      // Batches run in parallel and each finishes before the next starts, e.g. 120 ids run as 50,
      // 50, then 20.
      val group = ids.take(50)
      val rest = ids.drop(50)

      val fs = group.map { sha ⇒
        get(sha).map(_ ⇒ ()).onErrorHandle {
          case ex: ChunkSHAException ⇒
            log.error(s"Validation error: $ex")
            // ids holds only the current batch and later ones, so a match is found only among ids
            // not yet validated.
            if (ids.contains(ex.was))
              log.info(s"${ex.was} is a valid id")
            else log.info(s"which isn't a valid id")
          // Any error other than a SHA mismatch aborts validation.
          case ex ⇒ throw ex
        }
      }
      Task.parSequence(fs).flatMap(_ ⇒ validateLoop(rest))
    }
  }

  def whereId(id: String): conversions.Bson = Filters.eq("_id", new BsonString(id))
}
