/*
 * Makes a singleton of com.alvator.bson.BsonETL available in this package.
 */
package com.alvator.mongodb

object BsonETL extends com.alvator.bson.BsonETL
