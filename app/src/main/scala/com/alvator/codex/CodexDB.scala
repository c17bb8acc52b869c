/*
 * Holds the result types that CodexCollection writes return, and the CodexDB trait that supplies
 * collections, with each lookup wrapped in a Task.
 */
package com.alvator.codex

import monix.eval.Task

import org.mongodb.scala.bson.BsonValue

object CodexDB {
    final case class InsertOneResult(insertedId: Option[BsonValue]) {
        def getInsertedId: Option[BsonValue] = insertedId
    }
    
    /**
     * Holds an Option id for each entry, so an entry can lack an id.
     */
    final case class InsertManyResult(insertedIds: List[Option[BsonValue]]) {
        def getInsertedIds: List[Option[BsonValue]] = insertedIds
    }

    final case class UpdateResult(matchedCount: Long, modifiedCount: Long, upsertedId: Option[BsonValue]) {
        def getMatchedCount: Long = matchedCount
        def getModifiedCount: Long = modifiedCount
        def getUpsertedId: Option[BsonValue] = upsertedId
    }

    final case class DeleteResult(count: Long) {
        def getDeletedCount: Long = count
    }
}

/**
 * Ordinary, temp and log collections each have a getter and a name listing; admin collections have
 * a getter but no listing.
 */
trait CodexDB {
    def getCodexCollection(name: String): Task[CodexCollection]
    def getAdminCodexCollection(name: String): Task[CodexCollection]
    def getTempCodexCollection(name: String): Task[CodexCollection]
    def getLogCodexCollection(name: String): Task[CodexCollection]
    def getCodexCollectionNames: Task[Set[String]]
    def getTempCodexCollectionNames: Task[Set[String]]
    def getLogCodexCollectionNames: Task[Set[String]]
}
