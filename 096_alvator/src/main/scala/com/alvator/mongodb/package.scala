package com.alvator

import org.mongodb.scala.{MongoCollection, MongoDatabase, bson}

package object mongodb
{
	/**
	 * Lets driver objects call the rich methods directly.
	 */
	implicit def enrichDatabase (d: MongoDatabase): RichMongoDatabase = new RichMongoDatabase (d)

	implicit def enrichCollection (c: MongoCollection[ bson.Document]): RichMongoCollection = new RichMongoCollection (c)
}
