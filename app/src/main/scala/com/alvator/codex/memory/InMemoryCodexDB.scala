/*
 * Stores codex collections as encrypted BSON files on disk and serves them as cached in-memory
 * collections. Each collection is a directory under Root or Temp holding records.data and
 * records.index. readDocuments decrypts a file and decodes the BSON documents stored back to back
 * in it, while writeDocuments encodes, encrypts and swaps the file under a lock kept per path. The
 * InMemoryCodexDB class memoizes one loading Task per name, with separate maps for standard and
 * temp collections, and uncache drops an entry so the next request reloads from disk.
 */
package com.alvator.codex.memory

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.{Files, StandardCopyOption}
import java.util.UUID

import monix.eval.Task
import org.bson.codecs.{BsonDocumentCodec, DecoderContext}
import org.bson.io.ByteBufferBsonInput
import org.bson.{BsonBinaryReader, ByteBufNIO}
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document

import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexIndex}
import com.alvator.mongodb.BsonUtils
import com.typesafe.config.Config

object InMemoryCodexDB extends LoggingHelper2 {
  final case class CltnInfo(name: String, isTemp: Boolean)
  final case class CltnFile(file: File)

  /**
   * Keyed by canonical path, so File objects that name the same file by different relative paths
   * share one CltnFile, which writeDocuments locks on.
   */
  val All = new mutable.HashMap[String, CltnFile]()
  /**
   * Read from config on first access and created if missing, so the configured path must be set
   * before any collection is used.
   */
  lazy val Root = {
    val dir = new File(Elixir.get[Config].getString("elixir.codex.memory.root"))
    dir.mkdirs
    log.info(s"Using codex: ${dir.getCanonicalPath} [A1]")
    dir
  }
  lazy val Temp = {
    val dir = new File(Elixir.get[Config].getString("elixir.codex.memory.temp"))
    dir.mkdirs
    log.info(s"Using codex-temp: ${dir.getCanonicalPath} [A1]")
    dir
  }

  /**
   * Holding All's monitor makes lookup and insert one step, so concurrent callers always receive
   * the same CltnFile for a path.
   */
  def getCltnFile(f: File): CltnFile = {
    All.synchronized {
      All.getOrElseUpdate(f.getCanonicalPath, CltnFile(f))
    }
  }

  /**
   * Creates the directory on every call, so even reading a collection that has no files leaves an
   * empty directory, and that name then shows up in the collection name listings.
   */
  def getDir(info: CltnInfo): File = {
    val dir = {
      if (info.isTemp) new File(Temp, info.name)
      else new File(Root, info.name)
    }
    dir.mkdirs
    dir
  }

  def readDocuments(file: File): Try[Vector[Document]] = {
    Try {
      // A missing or empty file gives an empty vector, not a Failure; decryption or BSON decoding
      // errors surface as Failure through the enclosing Try.
      if (!file.exists || file.length == 0) {
        Vector.empty[Document]
      } else {
        val bytes = EncryptAtRest.decrypt(Files.readAllBytes(file.toPath))
        if (bytes.length > 0) {
          val documentCodec = new BsonDocumentCodec()
          val buffer = new mutable.ListBuffer[Document]()
          val holder = new ByteBufNIO(ByteBuffer.wrap(bytes))
          var pos = 0L
          // Every new input wraps the same holder, whose position advances as each document is
          // decoded, so pos tracks how far the holder has been read; for two 40-byte documents pos
          // goes 0, 40, 80 and the loop stops at 80.
          while (pos < bytes.length) {
            val input = new ByteBufferBsonInput(holder)
            val context = DecoderContext.builder().build()
            val reader = new BsonBinaryReader(input)
            val doc = Document(documentCodec.decode(reader, context))
            // Documents without _id are dropped without notice.
            if (doc.contains("_id")) {
              buffer += doc
            }
            pos = input.getPosition
          }
          holder.release()
          log.info(s"loaded ${buffer.length} documents from ${file.getAbsolutePath}")
          buffer.toVector
        } else {
          Vector.empty[Document]
        }
      }
    }
  }

  /**
   * Encoding and encryption run outside the lock; only the file operations are serialized per
   * canonical path.
   */
  def writeDocuments(cltnInfo: CltnInfo, file: File, docs: Vector[Document]): Unit = {
    val parent = file.getParentFile
    val uuid = UUID.randomUUID.toString
    val temp = new File(parent, s"temp-$uuid.bson")
    val bak = new File(parent, s"${file.getName}.bak")
    val bytes = EncryptAtRest.encrypt(BsonUtils.toByteArray(docs.map(ensureHasId)))
    val isDebug = InMemoryCodexCollection.isDebug(cltnInfo.name)
    if (isDebug) {
      log.info(s"Writing ${docs.size} documents as ${bytes.length} bytes in ${file.getAbsolutePath} (exists=${file.exists})")
    }
    val cf = getCltnFile(file)
    cf.synchronized {
      // When the file exists, the new bytes go to a temp file first, the current file becomes the
      // .bak, and then the temp file takes its place, so the previous contents stay in the .bak
      // file through the swap.
      if (file.exists) {
        if (bak.exists) {
          bak.delete()
        }
        Files.write(temp.toPath, bytes)
        Files.move(file.toPath, bak.toPath, StandardCopyOption.REPLACE_EXISTING)
        Files.move(temp.toPath, file.toPath, StandardCopyOption.REPLACE_EXISTING)
      } else {
        Files.write(file.toPath, bytes)
      }
      if (isDebug) {
        log.info(s"Written ${docs.size} documents as ${bytes.length} bytes in ${file.getAbsolutePath}")
      }
    }
  }

  /**
   * Adds a fresh ObjectId only to the copy being written; the caller's Document stays unchanged,
   * so the generated id appears in memory only after a reload.
   */
  def ensureHasId(doc: Document): Document = {
    if (doc.contains("_id")) doc
    else doc.updated("_id" -> BsonObjectId())
 }

  def readRecords(info: CltnInfo): Try[Vector[Document]] = {
    val contentFile = new File(getDir(info), "records.data")
    readDocuments(contentFile)
  }

  def readIndexes(info: CltnInfo): Try[Vector[Document]] = {
    val indexFile = new File(getDir(info), "records.index")
    readDocuments(indexFile)
  }

  def writeRecords(info: CltnInfo, records: Vector[Document]): Unit = {
    val contentFile = new File(getDir(info), "records.data")
    if (InMemoryCodexCollection.isDebug(info.name)) {
      log.info(s"writeRecords ${info.name} [${records.length}]")
    }
    writeDocuments(info, contentFile, records)
  }

  def writeIndexes(info: CltnInfo, indexes: Vector[Document]): Unit = {
    val indexFile = new File(getDir(info), "records.index")
    if (InMemoryCodexCollection.isDebug(info.name)) {
      log.info(s"writeIndexes ${info.name} [${indexes.length}]")
    }
    writeDocuments(info, indexFile, indexes)
  }
}

import InMemoryCodexDB._

class InMemoryCodexDB extends CodexDB {
  /**
   * Values are memoized Tasks, so one load is shared by every caller, and its result, failure
   * included, stays cached until uncache removes the entry.
   */
  private val collections = TrieMap[String, Task[InMemoryCodexCollection]]()
  private val tempCollections = TrieMap[String, Task[InMemoryCodexCollection]]()

  /**
    * Gets standard Codex collection specified by the given name.
    *
    * @param name the name.
    * @return the collection.
    */
  override def getCodexCollection(name: String): Task[CodexCollection] = {
    collections.getOrElseUpdate(name, {
      buildCodexCollectionT(CltnInfo(name, false)).memoize
    })
  }

  /**
    * Gets admin Codex collection specified by the given name.
    *
    * @param name the name.
    * @return the collection.
    */
  override def getAdminCodexCollection(name: String): Task[CodexCollection] = getCodexCollection(name)

  /**
    * Gets temporary Codex collection specified by the given name.
    *
    * @param name the name.
    * @return the collection.
    */
  override def getTempCodexCollection(name: String): Task[CodexCollection] = {
    // Temporary collections have their own cache, so a name never maps to a collection of the
    // other kind.
    tempCollections.getOrElseUpdate(name, {
      buildCodexCollectionT(CltnInfo(name, true)).memoize
    })
  }

  /**
    * Gets log Codex collection specified by the given name.
    *
    * @param name the name.
    * @return the collection.
    */
  override def getLogCodexCollection(name: String): Task[CodexCollection] = {
    // Throws when called instead of returning a failed Task.
    throw new RuntimeException("Logs database is not supported in InMemoryCodex")
  }

  /**
    * Gets the names of standard Codex collections.
    *
    * @return the names.
    */
  override def getCodexCollectionNames: Task[Set[String]] = Task {
    // listFiles returns null when Root cannot be listed; that case becomes an empty set.
    Option(Root.listFiles()).getOrElse(Array.empty[File])
      .filter(_.isDirectory)
      .map(_.getName)
      .toSet
  }

  /**
    * Gets the names of temporary Codex collections.
    *
    * @return the names.
    */
  override def getTempCodexCollectionNames: Task[Set[String]] = Task {
    Option(Temp.listFiles()).getOrElse(Array.empty[File])
      .filter(_.isDirectory)
      .map(_.getName)
      .toSet
  }

  /**
    * Gets the names of log Codex collections.
    *
    * @return the names.
    */
  override def getLogCodexCollectionNames: Task[Set[String]] = Task.now {
    Set.empty
  }

  /**
    * Expires old documents in all cached collections, one after another.
    *
    * @return async task.
    */
  def expireOldDocuments(): Task[Unit] = {
    // Takes a snapshot of both caches; running a cached Task that has not yet run also loads that
    // collection from disk.
    expireOldDocuments(collections.values.toList ++ tempCollections.values.toList)
  }

  def uncache(cltnInfo: CltnInfo): Unit = {
      if (cltnInfo.isTemp) tempCollections -= cltnInfo.name
      else collections -= cltnInfo.name
  }

  private def buildCodexCollectionT(info: CltnInfo): Task[InMemoryCodexCollection] = {
    // Files are read when the Task runs, not when it is built, and old documents are expired
    // before the collection is handed to callers.
    Task(new InMemoryCodexCollection(this, info, loadContent(info), loadIndexes(info)))
      .flatMap(cltn => cltn.expireOldDocuments().map(_ => cltn))
  }

  private def expireOldDocuments(list: List[Task[InMemoryCodexCollection]]): Task[Unit] = {
    list match {
      case Nil => Task.unit
      // Runs the tasks one after another; an error in one stops the rest.
      case task :: tail => task
        .flatMap(cltn => cltn.expireOldDocuments())
        .flatMap(_ => expireOldDocuments(tail))
    }
  }

  /**
   * A read failure is logged and becomes None, so the collection is still built rather than
   * failing the Task.
   */
  def loadContent(info: CltnInfo): Option[InMemoryContent] = {
    readRecords(info) match {
      case Success(records) =>
        Some(InMemoryContent(records))
      case Failure(ex) =>
        log.error(s"Can't read content for ${info.name}", ex)
        None
    }
  }

  def loadIndexes(info: CltnInfo): Option[InMemoryIndexes] = {
    readIndexes(info) match {
      case Success(documents) =>
        // Index documents that CodexIndex.fromDocument yields nothing for are left out.
        Some(InMemoryIndexes(documents.flatMap(CodexIndex.fromDocument)))
      case Failure(ex) =>
        log.error(s"Can't read indexes for ${info.name}", ex)
        None
    }
  }
}
