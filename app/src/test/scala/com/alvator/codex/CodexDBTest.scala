/*
 * Checks that the file-backed in-memory CodexDB and the MongoDB one behave alike in one shared
 * scenario: a unique index, a batch insert, a filtered and sorted find, an update, and unique-key
 * rejections. Each test first touches a TestEnv member, then builds a backend. Every Task or
 * Observable is run synchronously with runSyncUnsafe. The in-memory tests also open a second
 * instance or a temporary collection, to see what survives in the files and what stays separate.
 */
package com.alvator.codex

import scala.concurrent.duration._

import com.alvator.TestEnv
import com.alvator.codex.memory.InMemoryCodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class CodexDBTest extends munit.FunSuite {
  /**
   * Upper bound for each runSyncUnsafe call, so a backend that hangs fails its test with a timeout
   * instead of blocking the suite.
   */
  private val wait = 20.seconds

  /**
   * Throws if the document has no name field or holds a non-string there, and that exception fails
   * the test.
   */
  private def name(doc: Document): String = doc("name").asString.getValue

  // The same job through either backend: a unique index, a batch of people, a sorted query, an
  // update and a duplicate refused.
  private def storeFindUpdateIndex(db: CodexDB): Unit = {
    val people = db.getCodexCollection("people").runSyncUnsafe(wait)
    // The unique index is created before the inserts so that the later duplicate insert and the
    // renames have an index to violate.
    people.createIndexT(CodexIndex.Ascending("name", unique = Some(true))).runSyncUnsafe(wait)
    people.insertManyT(Seq(
      Document("name" -> "ann", "age" -> 41),
      Document("name" -> "bob", "age" -> 25),
      Document("name" -> "cid", "age" -> 33))).runSyncUnsafe(wait)

    // Only ann (41) and cid (33) pass age > 30, and the descending sort puts 41 first, so the
    // expected ann, cid checks both the filter and the sort.
    val over30 = people.findO(CodexFilter.Gt("age", BsonInt32(30)),
      CodexFindOptions.sorts(CodexFindOptions.Descending("age"))).toListL.runSyncUnsafe(wait)
    assertEquals(over30.map(name), List("ann", "cid"))

    // Inc adds 10 to bob's 25, so the re-read must see 35. Exactly one document matches because
    // names are unique.
    val updated = people.updateOneT(CodexFilter.Eq("name", BsonString("bob")), CodexUpdate.Inc("age", 10)).runSyncUnsafe(wait)
    assertEquals(updated.matchedCount, 1L)
    val bob = people.findOneO(CodexFilter.Eq("name", BsonString("bob"))).headL.runSyncUnsafe(wait)
    assertEquals(bob("age").asInt32.getValue, 35)

    // A second ann breaks the unique index, so the insert must fail rather than add a fourth
    // document.
    intercept[Exception](people.insertOneT(Document("name" -> "ann", "age" -> 1)).runSyncUnsafe(wait))
    // an update that breaks the unique index fails, it is not "no document matched"
    intercept[Exception](people.findOneAndUpdateT(CodexFilter.Eq("name", BsonString("bob")), CodexUpdate.Set("name", BsonString("ann"))).runSyncUnsafe(wait))
    // The same refused rename with a sort given, so the sorted path must also report the index
    // violation.
    intercept[Exception](people.findOneAndUpdateT(CodexFilter.Eq("name", BsonString("bob")), CodexUpdate.Set("name", BsonString("ann")),
      CodexFindOptions.Ascending("age")).runSyncUnsafe(wait))
    // Still three documents, so none of the refused writes left a trace.
    assertEquals(people.countDocumentsT().runSyncUnsafe(wait), 3L)
  }

  test("InMemoryCodexDB stores, finds, updates and indexes documents in files under its root") {
    TestEnv.config
    // TestEnv.config is evaluated only for its initialising effect before the backend is built.
    storeFindUpdateIndex(new InMemoryCodexDB)

    // A new instance reads the collection back from the files.
    val reread = new InMemoryCodexDB().getCodexCollection("people").runSyncUnsafe(wait)
    // No sort is given, and the documents come back from the files in insertion order.
    assertEquals(reread.findO().toListL.runSyncUnsafe(wait).map(name), List("ann", "bob", "cid"))
    assert(new java.io.File(TestEnv.codexRoot, "people/records.data").isFile)
    // The unique index was read back as well: a second bob is refused through the new instance.
    intercept[Exception](reread.insertOneT(Document("name" -> "bob")).runSyncUnsafe(wait))
  }

  test("InMemoryCodexDB keeps a temporary collection apart from the standard one of the same name") {
    TestEnv.config
    val db = new InMemoryCodexDB
    val orders = db.getCodexCollection("orders").runSyncUnsafe(wait)
    orders.insertOneT(Document("name" -> "hat")).runSyncUnsafe(wait)

    // A temporary collection opened under the same name as a standard one starts empty, and
    // dropping it must leave the standard collection's document in place.
    val draft = db.getTempCodexCollection("orders").runSyncUnsafe(wait)
    assertEquals(draft.countDocumentsT().runSyncUnsafe(wait), 0L)
    draft.insertOneT(Document("name" -> "scarf")).runSyncUnsafe(wait)
    draft.dropT().runSyncUnsafe(wait)
    assertEquals(orders.findO().toListL.runSyncUnsafe(wait).map(name), List("hat"))
  }

  test("MongoDBCodexDB stores, finds, updates and indexes documents in MongoDB") {
    TestEnv.mongoDB
    storeFindUpdateIndex(new MongoDBCodexDB)
    // A fresh instance must list people, so the collection made by the shared scenario is visible
    // in the database; the list is printed if the check fails.
    val names = new MongoDBCodexDB().getCodexCollectionNames.runSyncUnsafe(wait)
    assert(names.contains("people"), names)
  }
}
