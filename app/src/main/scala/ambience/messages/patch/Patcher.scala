/*
 * Tracks named patches as entries in a "list" array inside one document whose _id is "Patches" in
 * the Ambience collection. savePatch calls hasPatch, which reads that document and matches entry
 * names, and writes only when the name is absent. The write pushes a new entry with an upsert, so
 * the document is created on the first save.
 */
package ambience.messages.patch

import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString}
import org.mongodb.scala.model.{Filters, UpdateOptions, Updates}
import com.alvator.arch.LogMessage.{None as _, *}
import com.alvator.arch.*
import com.alvator.mongodb.RichMongoCollection
import ambience.arch.*
import com.alvator.mongodb.MongoDB
import scala.jdk.CollectionConverters.*

object Patcher extends LoggingHelper2:
  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val clock = Elixir.get[Clock]
  lazy val ambCltn = RichMongoCollection(mongoDB.database.getCollection[Document]("Ambience"))
  /**
   * Every read and write here targets this single document.
   */
  val IdFilter = Filters.eq("_id", BsonString("Patches"))

  def hasPatch(name: String): TELM[Boolean] =
    (ambCltn.findOneO(IdFilter).firstOptionL).map:
      case Some(doc) =>
        // names of the patches recorded in the "list" array of the Patches document
        val patchNameList =
          (doc.get[org.bson.BsonArray]("list").map(
            _.getValues.asScala.toList.flatMap(bv => if bv.isDocument then Some(bv.asDocument) else None)
          ).getOrElse(Nil)).map(Document(_).get[BsonString]("name").map(_.getValue))

        // flatten drops entries that have no string "name" field, so they never match.
        val patchFound = patchNameList.flatten.contains(name)
        log.debug(s"patchFound:$patchFound, list=$patchNameList")

        Right(patchFound)
      // No Patches document yet means no patch has been recorded.
      case None      => Right(false)

  def savePatch(name: String, desc: String): TELMU =
    hasPatch(name).flatMap:
      case Left(lm)     => Task(Left(lm))
      case Right(true)  => Task(Left(Warn(s"Patch '$name' already exists")))
      case Right(false) => save(name, desc)

  private def save(name: String, desc: String): TELMU =
    val options = UpdateOptions().upsert(true)

    // Update errors are turned into a Left error message instead of a failed Task.
    ambCltn.updateOneT(IdFilter, patch(name, desc), options).void
      .map(Right(_))
      .onErrorHandle(t => Left(lmError(s"$t")))

  private def patch(name: String, desc: String) =
    // Each entry stores the name, the description and the current time from the clock.
    Updates.push(
      "list",
      BsonDocument("name"->BsonString(name), "desc"->BsonString(desc), "at"->BsonDateTime(clock.now))
    )
