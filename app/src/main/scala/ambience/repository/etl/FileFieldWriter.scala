/*
 * Writes the binary "bytes" of each ETL record into the repository, at the path held in a
 * configurable string field (default "file"), and can also apply an access list taken from the
 * record's "acl" array. buildPanel and savePanel edit the Info configuration through a panel.
 * build lays the step JSON over the defaults and decodes Info, then run fetches the user once and
 * passes each record to write. write creates the parent folder, deletes any old file, writes the
 * bytes, sets the ACL in Metadata and then checks the stored length. Records with no path or no
 * bytes are logged as warnings instead of failing the stream.
 */
package ambience
package repository
package etl

import bson._
import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.serverui._
import ambience.api.Repository
import ambience.module.UserDB
import panel.Panel
import com.alvator.arch.{LoggingHelper2, LogMessage, Path}, LogMessage.{None => _, _}

import cats.implicits._
import io.circe.Json
import monix.eval.Task
import monix.reactive._
import org.mongodb.scala.bson._
import org.mongodb.scala.model.{Filters, Updates}
import scala.jdk.CollectionConverters._

object FileFieldWriter extends PanelBuilder with LoggingHelper2 {

   val stepType: ETLStepType = ETLStepType("repository.FileFieldWriter")

   final case class Info(
      field: String = "file"
   )

   import io.circe.generic.auto._, io.circe.syntax._
   /**
    * Default configuration, used as the base that each step's own JSON is merged over in build.
    */
   val InfoJson: Json = Info().asJson

   // Emits the binary "bytes" field of each record, skipping records without one
   val getBytes: Flow[ETLRecord, BsonBinary] = _.flatMap {
      _.get[BsonValue]("bytes") match {
         case Some(bin: BsonBinary) => Observable.now(bin)
         case _ => Observable.empty
      }
   }

   def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

     import io.circe.generic.auto._
     // A missing or undecodable config falls back to defaults, so the panel always renders.
     val info: Info = json.as[Info].toOption.getOrElse(Info())

      Task(
         Panel(
            List(PanelItem.text("field", "Field", info.field))
         )
      )
   }

   def savePanel(
      cxt: PanelBuilder.Context, step: ETLStep, results: Json
   ): Task[Either[String, ETLStep]] =
      Task {
         import io.circe.generic.auto._
         // A decode failure becomes its message string; a success stores the re-encoded Info,
         // which drops any unknown keys.
         results.as[Info].bimap(_.message, { info =>
            step.copy(json = info.asJson)
         })
      }

   def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step keys override defaults: an empty object gives field "file", while {"field":"path"}
    // gives "path".
    val json = InfoJson.deepMerge(step.json)
    import io.circe.generic.auto._
    // Decode errors become a BuildError; run(cxt) is partially applied, so the result is the
    // BsonFlow itself.
    json.as[Info].bimap(error(step, _), run(cxt))
   }

   def run(cxt: Context)(info: Info): BsonFlow =
      { from =>
         // The user is fetched once and every operation below runs as that
         // same user.
         Observable.fromTask(RepositoryCategory.getUser(cxt)).flatMap { user =>
            from mapEval { doc =>
                BsonETL.get(doc, info.field) match {
                  case Some(filepath: BsonString) =>
                    doc.get[BsonBinary]("bytes") match {
                      case Some(bytes) =>
                        val path = Path(filepath.getValue)

                        for {
                          _ <- cxt.logT(LogMessage.Info(s"Writing ${filepath.getValue}"))

                          optAcl <- Task(getOptACL(doc))
                          _ <- optAcl.map { acl =>
                            cxt.logT(Debug(s"Using ACL: $acl"))
                          }.getOrElse( Task.unit )

                          _ <-
                             write(cxt, user, path, bytes.getData, optAcl)

                          // The record passes through unchanged, so later steps see the same
                          // document.
                          ret = doc
                        } yield ret

                      case None =>
                        cxt.logRecord(doc, Warn(s"No bytes available"))
                    }
                  case _ =>
                     // A missing field or a non-string value ends up here.
                     cxt.logRecord(doc, Warn(s"No string field ${info.field} available"))
                }
            }
         }
      }

   def getOptACL(doc: ETLRecord): Option[Metadata.ACL] =
      // With no "acl" key the result is None and the ACL is left alone. An empty array gives an
      // empty ACL, which setACL still writes.
      doc.get[BsonArray]("acl").map {
         // Array entries that are not documents are dropped without notice.
         _.getValues.asScala.toList.collect {
            case bv: BsonDocument => ETLRecord(bv)
         }
      }.map { aclList =>
         Metadata.ACL(
            aclList.flatMap { doc => toAccess(doc) }
         )
      }

   /**
    * {by:"user-7", write:true} yields Access. A "group-x" principal or a missing "write" yields
    * None, and that entry is skipped.
    */
   def toAccess(doc: Document): Option[Metadata.Access] =
      for {
         rawby <- doc.get[BsonString]("by").map { _.getValue }
         // Only user and role principals are accepted
         by <-
            if (rawby.startsWith("user-") || rawby.startsWith("role-"))
               Some(rawby)
            else
               None
         write <- doc.get[BsonBoolean]("write").map { _.getValue }
      } yield {
         Metadata.Access(by, write)
      }

   def buildAccess(a: Metadata.Access): BsonDocument =
       BsonDocument(
          "by" -> BsonString(a.by),
          "write" -> BsonBoolean(a.write)
       )

   def write(
      cxt: Context,
      user: UserDB.User,
      path: Path,
      bytes: Array[Byte],
      optAcl: Option[Metadata.ACL]
   ): Task[Unit] =
       for {
          // The parent folder is created first, and any existing file is removed so the write
          // replaces it.
          _ <- RepositoryCategory.repository.createFolderT(user, path.parent)
          _ <- RepositoryCategory.repository.deleteFileT(user, path)
          _ <- RepositoryCategory.repository.writeFileT(user, path, bytes)
          // The ACL is set after the write, because the Metadata entry is found by the file's
          // path.
          _ <- optAcl.map { acl => setACL(path, acl) }.getOrElse( Task.unit )
          _ <- logResult(cxt, user, path, bytes.length)
       } yield ()

   def setACL(path: Path, newAcl: Metadata.ACL): Task[Unit] = {
     val filters = Filters.eq("path", BsonString(path.toString))
     val acl = BsonArray.fromIterable(newAcl.acl.map(buildAccess))
     val update = Updates.set("acl", acl)
     // Only the first matching metadata document is updated, and the result is discarded.
     Metadata.repository.findOneAndUpdateT(filters, update).map { _ => () }
   }

   def logResult(
      cxt: Context, user: UserDB.User, path: Path, bytesLen: Int
   ): Task[Unit] =
      RepositoryCategory.repository.getItemT(user, path).flatMap {
         case Some(f: Repository.RFile) =>
            // If 1024 bytes were written but the stored file reports 512, this logs only at Debug
            // level and the task does not fail.
            if (f.length == bytesLen)
               cxt.logT(Debug(s"Written $bytesLen to $path"))
            else
               cxt.logT(Debug(s"The file at $path could not be overwritten"))
         case Some(_: Repository.RFolder) =>
            cxt.logT(Error(s"$path is a folder, not a file"))
         case None =>
            cxt.logT(Error(s"File $path could not be created"))
      }

}
