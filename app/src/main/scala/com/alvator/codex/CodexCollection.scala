/*
 * Declares, as an abstract trait, the collection operations the program calls. Methods ending in T
 * return a Monix Task with one value, such as a count, an Option or a CodexDB result; those ending
 * in O return an Observable that streams documents or BSON values. Filters, updates, indexes and
 * find options are passed as Codex types, not driver types.
 */
package com.alvator.codex

import com.alvator.codex.CodexDB._

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

trait CodexCollection {
    def countDocumentsT(): Task[Long]
    def countDocumentsT(filter: CodexFilter): Task[Long]
    def createIndexT(key: CodexIndex): Task[Unit]
    def deleteOneT(filter: CodexFilter): Task[DeleteResult]
    def deleteManyT(filter: CodexFilter): Task[DeleteResult]
    def distinctO(fieldName: String): Observable[BsonValue]
    def distinctO(fieldName: String, filter: CodexFilter): Observable[BsonValue]
    def dropT(): Task[Unit]
    def dropIndexT(bson: CodexIndex): Task[Unit]
    def dropIndexesT(): Task[Unit]
    def findO(): Observable[Document]
    def findO(options: CodexFindOptions): Observable[Document]
    def findO(filter: CodexFilter): Observable[Document]
    def findO(filter: CodexFilter, options: CodexFindOptions): Observable[Document]
    /**
     * Yields an Observable, not an Option, so a caller that wants one document takes the first
     * element and must handle an empty stream.
     */
    def findOneO(filter: CodexFilter): Observable[Document]
    def findOneAndUpdateT(filter: CodexFilter, update: CodexUpdate): Task[Option[Document]]
    def findOneAndUpdateT(filter: CodexFilter, update: CodexUpdate, sort: CodexFindOptions.Sort):
        Task[Option[Document]]
    def insertOneT(doc: Document): Task[InsertOneResult]
    def insertManyT(docs: Seq[Document]): Task[InsertManyResult]
    def replaceOneT(filter: CodexFilter, doc: Document): Task[UpdateResult]
    def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult]
    /**
     * Unlike findOneAndUpdateT, this yields a bare Document, so callers get no Option case for an
     * absent result.
     */
    def upsertOneAndReturnT(filter: CodexFilter, update: CodexUpdate): Task[Document]
    def updateOneT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult]
    def updateManyT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult]
}
