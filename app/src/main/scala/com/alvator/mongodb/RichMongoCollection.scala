/*
 * Adapts a MongoDB document collection to Monix by wrapping each driver publisher in a Monix
 * Observable. Methods ending in O return that Observable for results that stream. Methods ending
 * in T reduce it to a Task: firstL for exactly one result, firstOptionL where no result is
 * allowed, and completedL where only completion matters. Nothing reaches the database until the
 * Observable is subscribed or the Task is run.
 */
package com.alvator.mongodb

import com.mongodb.bulk.BulkWriteResult
import com.mongodb.client.model._
import com.mongodb.client.result._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.{MongoCollection, bson}

import scala.language.postfixOps

/**
 * Each method builds a new Observable over its own driver call, so one instance can serve any
 * number of operations.
 */
class RichMongoCollection (val cltn: MongoCollection[bson.Document])
{
	/**
	 * The pipeline stages go to the driver in the order given, and the output documents are
	 * emitted as they arrive.
	 */
	def aggregateO (pipeline: Bson*): Observable[bson.Document] =
		Observable.fromReactivePublisher (cltn.aggregate (pipeline))

	/**
	 * firstL takes the single result the driver emits and fails the Task if the publisher
	 * completes without one.
	 */
	def bulkWriteT (items: WriteModel[bson.Document]*): Task[BulkWriteResult] =
		Observable.fromReactivePublisher (cltn.bulkWrite (items)) firstL

	def bulkWriteT (items: Seq[WriteModel[bson.Document]],
									options: BulkWriteOptions): Task[BulkWriteResult] =
	Observable.fromReactivePublisher (cltn.bulkWrite (items, options)) firstL

	/**
	 * Counts every document in the collection, and firstL unwraps the single Long that the driver
	 * emits.
	 */
	def countDocumentsT (): Task[Long] = Observable.fromReactivePublisher (cltn.countDocuments ()) firstL

	def countDocumentsT (filter: Bson): Task[Long] = Observable.fromReactivePublisher (cltn.countDocuments (filter)) firstL

	/**
	 * completedL discards whatever the driver emits and keeps only success or failure.
	 */
	def createIndexT (key: Bson): Task[Unit] = Observable.fromReactivePublisher (cltn.createIndex (key)) completedL

	def createIndexT (key: Bson, options: IndexOptions): Task[Unit] = Observable.fromReactivePublisher (cltn.createIndex (key, options)) completedL

	/**
	 * Removes at most one matching document, and the DeleteResult reports how many were removed.
	 */
	def deleteOneT (filter: Bson): Task[DeleteResult] = Observable.fromReactivePublisher (cltn.deleteOne (filter)) firstL

	def deleteOneT (filter: Bson, options: DeleteOptions): Task[DeleteResult] =
		Observable.fromReactivePublisher (cltn.deleteOne (filter, options)) firstL

	/**
	 * Removes every document that matches the filter, so an empty filter empties the collection.
	 */
	def deleteManyT (filter: Bson): Task[DeleteResult] = Observable.fromReactivePublisher (cltn.deleteMany (filter)) firstL

	def deleteManyT (filter: Bson, options: DeleteOptions): Task[DeleteResult] =
		Observable.fromReactivePublisher (cltn.deleteMany (filter, options)) firstL

	/**
	 * Values are typed as raw BsonValue, so the field may hold any BSON type across documents.
	 */
	def distinctO (fieldName: String): Observable[BsonValue] =
		Observable.fromReactivePublisher (cltn.distinct[BsonValue] (fieldName))

	def distinctO (fieldName: String, filter: Bson): Observable[BsonValue] =
		Observable.fromReactivePublisher (cltn.distinct[BsonValue] (fieldName,filter))

	/**
	 * Drops the whole collection, and the Task yields Unit once the driver completes.
	 */
	def dropT (): Task[Unit] = Observable.fromReactivePublisher (cltn.drop ()) completedL

	def dropIndexT (bson: Bson): Task[Unit] = Observable.fromReactivePublisher (cltn.dropIndex (bson)) completedL

	def dropIndexT (bson: Bson, options: DropIndexOptions): Task[Unit] =
		Observable.fromReactivePublisher (cltn.dropIndex (bson, options)) completedL

	/**
	 * Removes the collection's indexes in one call.
	 */
	def dropIndexesT (): Task[Unit] = Observable.fromReactivePublisher (cltn.dropIndexes ()) completedL

	def dropIndexesT (options: DropIndexOptions): Task[Unit] =
		Observable.fromReactivePublisher (cltn.dropIndexes (options)) completedL

	/**
	 * Streams every document in the collection.
	 */
	def findO (): Observable [bson.Document] = Observable.fromReactivePublisher (cltn.find ())

	/**
	 * options is applied to the unconfigured find before wrapping, so what it sets on the find
	 * shapes the stream.
	 */
	def findO (options: FindOptions): Observable [bson.Document] = Observable.fromReactivePublisher (options (cltn.find ()))

	def findO (filter: Bson): Observable [bson.Document] = Observable.fromReactivePublisher (cltn.find (filter))

	def findO (filter: Bson, options: FindOptions): Observable [bson.Document] =
		Observable.fromReactivePublisher (options (cltn.find (filter)))

	/**
	 * limit(1) caps the result at one document, and no match gives an empty stream rather than an
	 * error.
	 */
	def findOneO (filter: Bson): Observable [bson.Document] =
		Observable.fromReactivePublisher (cltn.find (filter) limit (1))

	/**
	 * firstOptionL turns an empty result into None, so a filter that matches nothing does not fail
	 * the Task.
	 */
	def findOneAndReplaceT (filter: Bson, replacement: bson.Document): Task[Option[bson.Document]] =
		Observable.fromReactivePublisher (cltn.findOneAndReplace (filter, replacement)) firstOptionL

	def findOneAndReplaceT (filter: Bson, replacement: bson.Document,
							options: FindOneAndReplaceOptions): Task[Option[bson.Document]] =
	Observable.fromReactivePublisher (cltn.findOneAndReplace (filter, replacement, options)) firstOptionL

	def findOneAndUpdateT (filter: Bson, update: Bson): Task[Option[bson.Document]] =
		Observable.fromReactivePublisher (cltn.findOneAndUpdate (filter, update)) firstOptionL

	def findOneAndUpdateT (filter: Bson, update: Bson, options: FindOneAndUpdateOptions): Task[Option[bson.Document]] =
		Observable.fromReactivePublisher (cltn.findOneAndUpdate (filter, update, options)) firstOptionL

	/**
	 * firstL unwraps the single InsertOneResult and fails the Task if none is emitted.
	 */
	def insertOneT (doc: bson.Document): Task[InsertOneResult] = Observable.fromReactivePublisher (cltn.insertOne (doc)) firstL

	def insertOneT (doc: bson.Document, options: InsertOneOptions): Task[InsertOneResult] =
		Observable.fromReactivePublisher (cltn.insertOne (doc, options)) firstL

	/**
	 * The whole sequence goes to the driver as one insertMany call and yields one combined result.
	 */
	def insertManyT (docs: Seq[bson.Document]): Task[InsertManyResult] =
		Observable.fromReactivePublisher (cltn.insertMany (docs)) firstL

	def insertManyT (docs: Seq[bson.Document], options: InsertManyOptions): Task[InsertManyResult] =
		Observable.fromReactivePublisher (cltn.insertMany (docs, options)) firstL

	/**
	 * Replaces at most one matching document with doc, and the UpdateResult reports the matched
	 * and modified counts.
	 */
	def replaceOneT (filter: Bson, doc: bson.Document): Task[UpdateResult] =
		Observable.fromReactivePublisher (cltn.replaceOne (filter, doc)) firstL

	def replaceOneT (filter: Bson, doc: bson.Document, options: ReplaceOptions): Task[UpdateResult] =
		Observable.fromReactivePublisher (cltn.replaceOne (filter, doc, options)) firstL

	/**
	 * Applies the update to the first matching document only, while updateManyT applies it to all
	 * matches.
	 */
	def updateOneT (filter: Bson, update: Bson): Task[UpdateResult] =
		Observable.fromReactivePublisher (cltn.updateOne (filter, update)) firstL

	def updateOneT (filter: Bson, update: Bson, options: UpdateOptions): Task[UpdateResult] =
		Observable.fromReactivePublisher (cltn.updateOne (filter, update, options)) firstL

	def updateManyT (filter: Bson, update: Bson): Task[UpdateResult] =
		Observable.fromReactivePublisher (cltn.updateMany (filter, update)) firstL

	def updateManyT (filter: Bson, update: Bson, options: UpdateOptions): Task[UpdateResult] =
		Observable.fromReactivePublisher (cltn.updateMany (filter, update, options)) firstL

}
