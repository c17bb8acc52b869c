package com.alvator

import org.mongodb.scala.{MongoCollection, MongoDatabase, bson}

package object mongodb
{
	/**
	 * A value looked up in a document, absent when the field is missing.
	 */
	type BsonOption = Option[org.bson.BsonValue]

	/**
	 * Lets driver objects call the rich methods directly.
	 */
	implicit def enrichDatabase (d: MongoDatabase): RichMongoDatabase = new RichMongoDatabase (d)

	implicit def enrichCollection (c: MongoCollection[ bson.Document]): RichMongoCollection = new RichMongoCollection (c)
}
