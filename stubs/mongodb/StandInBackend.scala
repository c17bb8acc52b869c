// Part of the MongoDB stand-in: mongo-java-server's in-memory backend, with a collection's index changes made under
// the same lock as its reads and writes. mongo-java-server adds an index without that lock, so an index created while
// a document goes into the same new collection (as several modules do on first use) can fail the insert with
// "Unknown error" (a ConcurrentModificationException in the server). mongo-java-server also ignores an index's
// partialFilterExpression; a unique index filtered to the documents where its keys exist (the form codex gives a unique
// sparse index) is made sparse, which keeps the same documents out of it.
package stubs.mongodb

import de.bwaldvogel.mongo.backend.{CollectionOptions, Index}
import de.bwaldvogel.mongo.bson.Document
import de.bwaldvogel.mongo.backend.memory.{MemoryBackend, MemoryCollection, MemoryDatabase}

import scala.jdk.CollectionConverters.*

class StandInBackend extends MemoryBackend {
  override def openOrCreateDatabase(databaseName: String): MemoryDatabase = new MemoryDatabase(databaseName, getCursorRegistry) {
    override protected def openOrCreateCollection(collectionName: String, options: CollectionOptions): MemoryCollection =
      new MemoryCollection(this, collectionName, options, cursorRegistry) {
        override def addIndex(index: Index[Integer]): Unit = synchronized(super.addIndex(index))
      }

    override protected def addIndex(description: Document): Unit = {
      description.get("partialFilterExpression") match {
        case filter: Document if filter.values.asScala.forall {
          case condition: Document => condition.get("$exists") == true
          case _                   => false
        } => description.put("sparse", true)
        case _ =>
      }
      super.addIndex(description)
    }
  }
}
