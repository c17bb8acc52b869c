/*
 * Runs one table of filters and one of find options against the in-memory and MongoDB backends,
 * both loaded with the same four documents. Each failure message names the backend and the case,
 * so any difference in matching or ordering is traced to one backend. CodexUpdate values are also
 * applied directly to a document, without a collection. A last test checks that an ExpireAt index
 * lets expireOldDocuments remove documents whose date has passed.
 */
package com.alvator.codex

import scala.concurrent.duration._

import com.alvator.TestEnv
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexFindOptions.{Ascending, Descending, Sorts}
import com.alvator.codex.memory.InMemoryCodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class CodexRulesTest extends munit.FunSuite {
  private val wait = 20.seconds

  /**
   * The documents are chosen for edge cases: d has no n and an empty tags array, and c has no tags
   * field at all.
   */
  private val docs = Seq(
    Document("_id" -> "a", "g" -> 1, "n" -> 5, "name" -> "alpha", "tags" -> BsonArray(BsonString("x"), BsonString("y"))),
    Document("_id" -> "b", "g" -> 2, "n" -> 9, "name" -> "beta", "tags" -> BsonArray(BsonString("y"))),
    Document("_id" -> "c", "g" -> 1, "n" -> 1, "name" -> "gamma"),
    Document("_id" -> "d", "g" -> 2, "name" -> "delta", "tags" -> BsonArray()))

  private def ids(found: List[Document]): List[String] = found.map(_("_id").asString.getValue)

  test("both backends select and order documents by the same filter and find-option rules") {
    TestEnv.mongoDB
    val memory = new InMemoryCodexDB().getCodexCollection("rules").runSyncUnsafe(wait)
    val mongo  = new MongoDBCodexDB().getCodexCollection("rules").runSyncUnsafe(wait)
    // Both collections get the identical batch, so each result can be compared across backends.
    List(memory, mongo).foreach(_.insertManyT(docs).runSyncUnsafe(wait))

    // Each find is sorted by _id ascending, so the expected lists are in id order whatever order
    // either backend stores in. Size 0 matches only d because c has no tags array. And() with no
    // parts matches all four documents.
    val cases: List[(CodexFilter, List[String])] = List(
      Eq("tags", BsonString("y"))                        -> List("a", "b"),   // an array matches when it holds the value
      Ne("tags", BsonString("x"))                        -> List("b", "c", "d"), // a missing field is "not equal"
      Gt("n", BsonInt32(4))                              -> List("a", "b"),
      Not(Gt("n", BsonInt32(4)))                         -> List("c", "d"),   // a missing field fails Gt, so Not passes
      Regex("name", "ta")                                -> List("b", "d"),   // unanchored
      In("tags", Set(BsonString("x"), BsonString("z")))  -> List("a"),
      Size("tags", 0)                                    -> List("d"),
      NotExists("n")                                     -> List("d"),
      And(Exists("tags"), Lte("n", BsonInt32(5)))        -> List("a"),
      Or(Eq("_id", BsonString("c")), Gte("n", BsonInt32(9))) -> List("b", "c"),
      And()                                              -> List("a", "b", "c", "d"))

    // Each filter runs against both backends in turn.
    for ((filter, expected) <- cases; (backend, cltn) <- List("memory" -> memory, "mongo" -> mongo)) {
      val found = cltn.findO(filter, CodexFindOptions.sorts(Ascending("_id"))).toListL.runSyncUnsafe(wait)
      assertEquals(ids(found), expected, s"$backend $filter")
    }

    // sort, then skip, then limit; a limit of 0 is no limit; the first sort key decides.
    val options = List(
      CodexFindOptions(sorts = Some(Descending("n")), skip = Some(1), limit = Some(2)) -> List("a", "c"),
      CodexFindOptions(sorts = Some(Ascending("name")), limit = Some(0))               -> List("a", "b", "d", "c"),
      CodexFindOptions(sorts = Some(Sorts(Ascending("g"), Descending("_id"))))         -> List("c", "a", "d", "b"))
    // Descending n gives b(9), a(5), c(1), then d with no n; skipping 1 and limiting to 2 leaves
    // a, c. Names alpha, beta, delta, gamma give a, b, d, c. With g ascending, the ties on g=1 (a,
    // c) and g=2 (b, d) are broken by _id descending, giving c, a, d, b.
    for ((opts, expected) <- options; (backend, cltn) <- List("memory" -> memory, "mongo" -> mongo))
      assertEquals(ids(cltn.findO(opts).toListL.runSyncUnsafe(wait)), expected, s"$backend $opts")
  }

  test("in-memory updates follow the update rules") {
    val doc = Document("_id" -> "u", "s" -> "text", "list" -> BsonArray(BsonString("a"), BsonString("b"), BsonString("c")))
    // Position 1 inserts x and y after a, giving a, x, y, b, c, and slice 3 keeps the first three:
    // a, x, y.
    val pushed = CodexUpdate.PushEach("list", CodexUpdate.PushOptions(position = Some(1), slice = Some(3)),
      BsonString("x"), BsonString("y")).update(doc)
    assertEquals(pushed("list"), BsonArray(BsonString("a"), BsonString("x"), BsonString("y")))
    // Inc leaves a non-number alone; AddEachToSet adds each new value once.
    assertEquals(CodexUpdate.Inc("s", 1).update(doc), doc)
    // c is already in the list and d is passed twice, so a single d is appended.
    val added = CodexUpdate.AddEachToSet("list", BsonString("c"), BsonString("d"), BsonString("d")).update(doc)
    assertEquals(added("list"), BsonArray(BsonString("a"), BsonString("b"), BsonString("c"), BsonString("d")))
  }

  test("an in-memory collection with an ExpireAt index drops documents whose time has come") {
    TestEnv.config
    val db   = new InMemoryCodexDB()
    val cltn = db.getCodexCollection("expiring").runSyncUnsafe(wait)
    // The index names the date field that expiry reads; kept has no such field and must survive.
    cltn.createIndexT(CodexIndex.ExpireAt("expires")).runSyncUnsafe(wait)
    val now = System.currentTimeMillis()
    // old is one second in the past and new one hour ahead, so only old is due.
    cltn.insertManyT(Seq(
      Document("_id" -> "old", "expires" -> BsonDateTime(now - 1000)),
      Document("_id" -> "new", "expires" -> BsonDateTime(now + 3600000)),
      Document("_id" -> "kept"))).runSyncUnsafe(wait)

    // Expiry is triggered by this explicit call on the db, not by waiting.
    db.expireOldDocuments().runSyncUnsafe(wait)
    assertEquals(ids(cltn.findO().toListL.runSyncUnsafe(wait)), List("new", "kept"))
  }
}
