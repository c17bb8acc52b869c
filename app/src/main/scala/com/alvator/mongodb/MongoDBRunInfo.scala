/*
 * Records one RunInfo document per process run. Construction takes the next runCount serial and
 * inserts a document with the run, pid, mode and start time. onShutdown later stamps the stopped
 * time on that same document by its _id. Both steps block for up to ten seconds.
 */
package com.alvator.mongodb

import java.util.concurrent.TimeUnit

import com.alvator.arch.Elixir.OnShutdown
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.info.{JavaPID, RunInfo, RunMode}
import monix.execution.Scheduler
import org.bson._
import org.mongodb.scala._
import org.mongodb.scala.bson.BsonObjectId
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates

import scala.concurrent.Await
import scala.concurrent.duration.Duration

class MongoDBRunInfo(mongoDB: MongoDB, runMode: RunMode) extends RunInfo
	with OnShutdown with LoggingHelper2 {

	implicit val scheduler: Scheduler = Scheduler.global

	private lazy val runCollection = mongoDB.logs.getCollection("RunInfo")

	private val pid = new BsonString(JavaPID.value)
	/**
	 * Made up front so that the insert in doRun and the update in onShutdown target the same
	 * document.
	 */
	val docId = BsonObjectId()
	/**
	 * Must come after pid and docId, which doRun reads; vals initialise in order.
	 */
	val runId: Int = doRun()
	log.info(s"PId = ${JavaPID.value} RunId = $runId")

	def onShutdown(): Unit = {
		val fint = runCollection.updateOne(Filters.eq("_id", docId),
			Updates.set("stopped", new BsonDateTime(System.currentTimeMillis())))
			.toFuture()

		// Waits for the update to finish during shutdown; a timeout throws here.
		Await.result(fint, Duration(10, TimeUnit.SECONDS))
		log.info("Stopped")
	}

	private def doRun(): Int =
		try {
			val fint: monix.eval.Task[Int] =
				SerialId.get(mongoDB, "runCount").map { runId =>
					val run = new BsonInt32(runId)
					val doc = new BsonDocument
					doc.append("_id", docId)
					doc.append("run", run)
					doc.append("pid", pid)
					doc.append("mode", new BsonString(runMode.productId))
					doc.append("started", new BsonDateTime(System.currentTimeMillis()))
					// The insert is started but not awaited, so runId can be returned before the
					// write lands.
					runCollection.insertOne(Document(doc)).toFuture()
					runId
				}

			val ret = Await.result(fint.runToFuture, Duration(10, TimeUnit.SECONDS))
			log.info("Started")
			ret
		} catch {
			case ex: Exception =>
				log.error(s"Error in doRun: $ex", ex)
				// -2 marks a run whose id could not be obtained
				-2
		}
}
