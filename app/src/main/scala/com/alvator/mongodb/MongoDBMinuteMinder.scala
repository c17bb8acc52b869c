/*
 * Sends each minute-minder document to the MinuteMinder collection of the logs database instead of
 * to log output. Construction also starts an ascending index build on when.timestamp in the
 * background.
 */
package com.alvator.mongodb

import com.alvator.arch.AbstractMinuteMinder
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.info.RunInfo
import monix.execution.Scheduler
import org.mongodb.scala._
import org.mongodb.scala.model.Indexes.ascending
import org.mongodb.scala.bson.collection.immutable.Document

/*
 * Replaces standard minute minder log output with write to mongodb.
 */

class MongoDBMinuteMinder(mongoDB: MongoDB, runInfo: RunInfo) extends AbstractMinuteMinder(runInfo: RunInfo) with LoggingHelper2 {
	private lazy val mmCollection = mongoDB.logs.getCollection[Document]("MinuteMinder")

	// Runs during construction, so the index request goes out as soon as the minder exists.
	initIndexes()

	def initIndexes(): Unit = {
		val task =
			for {
				_ <- mmCollection.createIndexT(ascending("when.timestamp"))
			} yield ()

		// Index errors are printed, not raised, so they do not stop the minder.
		task.onErrorHandle { ex =>
			println(s"Error configuring minuteminder indexes: $ex")
		}.runAsyncAndForget(Scheduler.global)
	}

	override def outputDoc(doc: Document): Unit = {
		// The returned Future is dropped, so the write is not awaited.
		mmCollection.insertOne(doc).toFuture()
	}
}
