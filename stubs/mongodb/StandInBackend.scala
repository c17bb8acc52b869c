// Part of the MongoDB stand-in: mongo-java-server's in-memory backend, with a collection's index changes made under
// the same lock as its reads and writes. mongo-java-server adds an index without that lock, so an index created while
// a document goes into the same new collection (as several modules do on first use) can fail the insert with
// "Unknown error" (a ConcurrentModificationException in the server).
package stubs.mongodb

import de.bwaldvogel.mongo.backend.{CollectionOptions, Index}
import de.bwaldvogel.mongo.backend.memory.{MemoryBackend, MemoryCollection, MemoryDatabase}

class StandInBackend extends MemoryBackend {
  override def openOrCreateDatabase(databaseName: String): MemoryDatabase = new MemoryDatabase(databaseName, getCursorRegistry) {
    override protected def openOrCreateCollection(collectionName: String, options: CollectionOptions): MemoryCollection =
      new MemoryCollection(this, collectionName, options, cursorRegistry) {
        override def addIndex(index: Index[Integer]): Unit = synchronized(super.addIndex(index))
      }
  }
}
