/*
 * Enforces unique-field rules on in-memory records. The unique list holds each field whose index
 * has unique set to true, plus "_id". validate checks those fields in order and stops at the first
 * one with duplicates, returning a Left that carries an E11000-style message.
 */
package com.alvator.codex.memory

import com.alvator.codex.CodexIndex
import com.alvator.mongodb._
import org.mongodb.scala.bson.collection.immutable.Document

case class InMemoryIndexes(indexes: Vector[CodexIndex]) {
  /**
   * "_id" is always appended, so it is checked even without an index, and distinct drops it if an
   * index already names it.
   */
  lazy val unique: Vector[String] = (indexes.filter(_.unique.contains(true)).map(_.field) :+ "_id" ).distinct

  def validate(content: InMemoryContent): Either[String, Unit] = {
    val init: Either[String, Unit] = Right(())
    unique.foldLeft(init) {
      case (either, field) =>
        either.flatMap(
          _ => validateUnique(content, field)
        )
    }
  }

  def validateUnique(content: InMemoryContent, field: String): Either[String, Unit] = {
    val grouped: Map[BsonOption, Vector[Document]] = content.records.groupBy(rec => BsonETL.get(rec, field))
    // Records whose value for the field is empty are left out. For example, two records with value
    // 5 form a group of length 2 and fail the check.
    val badFields = grouped.filter(_._1.nonEmpty).filterNot(_._2.length == 1)
    if (badFields.nonEmpty) {
      Left(s"DuplicateKey: E11000 duplicate key error $field dup keys: ${badFields.keySet.mkString(",")}")
    } else {
      Right(())
    }
  }

}

object InMemoryIndexes {
  val empty: InMemoryIndexes = InMemoryIndexes(Vector.empty)
}
