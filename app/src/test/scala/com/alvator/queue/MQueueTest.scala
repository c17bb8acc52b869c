/*
 * Writes three JSON items to a MongoDB queue with MQWriter and takes them back with MQReader. The
 * test checks that ids come back in write order, that the fields survive, and that a fourth read
 * finds nothing.
 */
package com.alvator.queue

import scala.concurrent.duration._

import com.alvator.TestEnv
import com.alvator.arch.SystemClock
import com.alvator.queue.mongodb.{MQReader, MQWriter}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

class MQueueTest extends munit.FunSuite {
  test("MQWriter puts items on a MongoDB queue and MQReader takes them in order, each once") {
    val mongoDB = TestEnv.mongoDB
    val writer  = new MQWriter(SystemClock, mongoDB, "TestQueue", "writer-1")
    val reader  = new MQReader(SystemClock, mongoDB, "TestQueue", "reader-1")

    val items = List(1, 2, 3).map(i => Json.obj("n" -> Json.fromInt(i), "label" -> Json.fromString(s"item $i")))
    // Each write waits for its id, so the writes happen in list order.
    val ids   = items.map(j => writer.write(j).runSyncUnsafe(10.seconds))

    val taken = List.fill(3)(reader.read().runSyncUnsafe(10.seconds))
    assertEquals(taken.flatten.map(_.id), ids)
    // Numbers travel as doubles.
    assertEquals(taken.flatten.map(_.json.hcursor.get[Double]("n").toOption), List(Some(1.0), Some(2.0), Some(3.0)))
    assertEquals(taken.flatten.map(_.json.hcursor.get[String]("label").toOption.get), List("item 1", "item 2", "item 3"))
    // After three reads nothing is left, so the next read yields None.
    assertEquals(reader.read().runSyncUnsafe(10.seconds), None)
  }
}
