/*
 * Writes a collection file through InMemoryCodexDB, repairs it with CodexFix and prints it with
 * CodexDump, then checks the backup file and the JSON lines that remain.
 */
package com.alvator.codex

import java.io.{ByteArrayOutputStream, File}

import scala.concurrent.duration._

import com.alvator.TestEnv
import com.alvator.codex.memory.{CodexDump, CodexFix, InMemoryCodexDB}
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

class CodexDumpFixTest extends munit.FunSuite {
  test("CodexFix drops records with an empty _id from a codex file and CodexDump prints its records as JSON") {
    TestEnv.config
    val cltn = new InMemoryCodexDB().getCodexCollection("tofix").runSyncUnsafe(10.seconds)
    // The middle record has an empty-string _id, and it is the one the repair must drop.
    cltn.insertManyT(Seq(
      Document("_id" -> "a", "v" -> 1),
      Document("_id" -> "", "v" -> 2),
      Document("_id" -> "b", "v" -> 3))).runSyncUnsafe(10.seconds)
    val file = new File(TestEnv.codexRoot, "tofix/records.data")

    CodexFix.main(Array(file.getPath))
    // The repair leaves a .bak copy next to the file it rewrites.
    assert(new File(file.getPath + ".bak").isFile)

    val out = new ByteArrayOutputStream()
    // CodexDump prints to Console.out, so its output is redirected into a buffer and compared line
    // by line.
    Console.withOut(out)(CodexDump.main(Array(file.getPath)))
    val lines = out.toString("UTF-8").linesIterator.toList
    assertEquals(lines, List("""{"_id": "a", "v": 1}""", """{"_id": "b", "v": 3}"""))
  }
}
