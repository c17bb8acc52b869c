/*
 * Manages the "Repository" MongoDB collection. init runs the parent initialisation, then seeds the
 * root, /User and /Temp folders. createFolder writes a folder through doInsertFolder only when no
 * document has that path. get lists the items the user can read as JSON path/type pairs.
 */
package ambience.repository

import ambience.framework.DocumentManager2
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.collection.Document
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDocument, BsonString}
import org.mongodb.scala.model.Filters
import ambience.module.UserDB.User
import io.circe.Json

class MongoDBRepository(module: RepositoryModule) extends DocumentManager2 with LoggingHelper2 {
    import module._

    /**
     * A def, so each call wraps a new collection handle.
     */
    def cltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection[Document]("Repository"))

    lazy val uniqueKey = "path"

    /**
     * ACL entry for "*" with write set to false; doInsertFolder gives every folder exactly this
     * one entry.
     */
    val ReadOnly: BsonDocument = BsonDocument("by" -> BsonString("*"),"write" -> BsonBoolean.apply(false))

    override def init(): Task[Unit] = {
        val ret = for {
            _ <- super.init()
            _ <- Task.apply(log.info("Initialising repository"))
            // Folders are created one after another, root first; a failure stops the ones after
            // it.
            _ <- createFolder(s"/")
            _ <- createFolder(s"/User")
            _ <- createFolder(s"/Temp")
        } yield ()
        // Any failure is logged and replaced by Unit, so init completes without an error.
        ret onErrorHandle {
            ex => log.error(ex.getMessage, ex)
        }
    }

    /** The paths of the items the user may read, and whether each is a file or a folder. */
    def get(user: User): Task[Json] = {
        val checker = AccessChecker(user)
        // Only Metadata documents that have a "path" field are listed.
        Metadata.repository.findO(Filters.exists(uniqueKey)).flatMap(Metadata.toItemO)
            .filterEvalF(item => checker.canRead(item.path))
            .map(item => Json.obj("path" -> Json.fromString(item.path.toString),
                "type" -> Json.fromString(if (Metadata.optFile(item).isDefined) "file" else "folder")))
            .toListL.map(Json.fromValues)
    }

    def createFolder(path: String): Task[Unit] = {
        for {
            // Only an exact path match counts, so "/User" does not match "/User/x".
            exists <- cltn.findO(Filters.eq("path", BsonString(path))).firstOptionL.map(_.isDefined)
            _ <- {
                if (!exists) doInsertFolder(path)
                else Task.apply(log.info(s"$path already exists"))
            }
        } yield ()
    }

    def doInsertFolder(path: String): Task[Unit] = {
        val folder = Document(
            "path" -> BsonString(path),
            "type" -> BsonString("folder"),
            "acl" -> BsonArray.fromIterable(Seq(ReadOnly)))
        for {
            _ <- cltn.insertOneT(folder)
            _ <- Task.apply(log.info(s"Added folder $path"))
        } yield ()
    }

}
