/*
 * Parses @name mentions from text and records them as watchers on a document in the contents
 * collection, matched by _id. Text goes through extractWatchers, then setWatchers keeps only names
 * that exist in UserDB and adds them to the document's watchers array. getWatchers reads that
 * array back and returns Nil when the document or the field is absent.
 */
package ambience.task

import ambience.module.UserDB
import org.mongodb.scala.bson.BsonString
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter.*
import com.alvator.codex.CodexUpdate.{Set as _, *}
import monix.eval.Task
import org.bson.{BsonArray, BsonString as JBsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

object WatcherSupport extends LoggingHelper2:
  def setWatchers(partId: String, text: String): Task[Unit] =
    setWatchers(partId, extractWatchers(text))

  def getUserNames: Task[Set[String]] =
    Elixir.get[UserDB].getUserIdNames.map(_.name).toListL.map(_.toSet)

  def getUserNameToIdMap: Task[Map[String, String]] =
    // If two users share a name, toMap keeps the last pair seen.
    Elixir.get[UserDB].getUserIdNames.map(kv => kv.name -> kv.id).toListL.map(_.toMap)

  // Collects every "@name" mention in the comment, the name running up to the next whitespace
  def extractWatchers(comment: String): List[String] =
    if comment.startsWith("@") then
      val tag = comment.drop(1).takeWhile(!_.isWhitespace)
      // Drops the '@' and the tag itself, so "@bob hi" gives tag "bob" and recurses on " hi".
      tag :: extractWatchers(comment.substring(tag.length + 1))
    else
      val idx = comment.indexOf('@')
      // Index 0 cannot reach this branch because it starts with '@', so -1 (no mention) ends the
      // recursion.
      if idx > 0 then
        extractWatchers(comment.substring(idx))
      else
        Nil
  end extractWatchers

  def getWatchers(partId: String): Task[List[String]] =
    val filter = Eq("_id", BsonString(partId))
    for
      c   <- Collections.contentsCltnT
      opt <- c.findOneO(filter).firstOptionL
    yield
      opt map getWatchers getOrElse Nil

  def getWatchers(doc: Document): List[String] =
    doc.get[BsonArray]("watchers") map getStringsFromArray getOrElse Nil

  def getStringsFromArray(ba: BsonArray): List[String] =
    // Array elements that are not strings are dropped.
    ba.getValues.asScala.toList collect { case jbs: JBsonString => jbs.getValue }

  def setWatchers(partId: String, watchers: List[String]): Task[Unit] =
    if watchers.nonEmpty then
      getUserNames.flatMap { userNames =>
        // Mentions that match no known user name are discarded and only counted in the log.
        val toAdd = watchers filter userNames.contains
        log.info(
          s"Adding watchers ${ toAdd.mkString(",") } " +
          s"(${ watchers.length - toAdd.length } discarded)"
        )
        if toAdd.nonEmpty then
          val filter = Eq("_id", BsonString(partId))
          // Adding each to a set leaves names already in the array unchanged, so repeated mentions
          // add no duplicates.
          val update = AddEachToSet("watchers", toAdd map BsonString.apply: _*)
          Collections.contentsCltnT.flatMap(_.updateOneT(filter, update)).void
        else
          Task.unit
      }
    else
      Task.unit
end WatcherSupport
