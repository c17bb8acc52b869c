/*
 * Wraps a MongoDatabase so that its collections come back as RichMongoCollection and its
 * publishers as Monix types, following the same O and T conventions.
 */
package com.alvator.mongodb

import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.MongoDatabase

import scala.language.postfixOps

class RichMongoDatabase (val db: MongoDatabase)
{
	def getRichCollection (name: String): RichMongoCollection = new RichMongoCollection (db.getCollection (name))

	def listCollectionNamesO (): Observable[String] = Observable.fromReactivePublisher (db.listCollectionNames ())

	def dropT (): Task[Unit] = Observable.fromReactivePublisher (db.drop ()) completedL
}
