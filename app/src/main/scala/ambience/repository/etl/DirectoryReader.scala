/*
 * Expands each incoming record into one record per repository file found under a directory path
 * taken from a configured field. build lays the step's JSON over default settings, decodes them
 * into Info and returns the run flow. buildPanel and savePanel show and store the two settings.
 * run picks recursive or flat listing, and both first resolve the user from the context before
 * querying the repository.
 */
package ambience
package repository.etl

import api.Repository.RFile
import bson.BsonETL
import etl._
import etl.Builder._
import etl.serverui.{PanelBuilder, PanelItem}
import panel._
import RepositoryCategory.{getUser, repository}

import cats.implicits._
import com.alvator.arch.{LoggingHelper2, Path}
import io.circe._, io.circe.syntax._, io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object DirectoryReader extends PanelBuilder with LoggingHelper2 {
   val stepType = ETLStepType("repository.DirectoryReader")

   final case class Info(dirField: String = "", recursive: Boolean = true)
   /**
    * Defaults encoded once so build can merge step JSON over them; keys missing from a step fall
    * back to an empty field name and recursive listing.
    */
   val InfoJson = Info().asJson

   def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
      // Step values win over defaults, so {"dirField":"d"} decodes to Info("d", true).
      val json = InfoJson.deepMerge(step.json)
      json.as[Info].bimap(
         error(step)(_),
         info => run(cxt)(info)
      )
   }

   def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
      // Settings that fail to decode show the defaults rather than failing the panel.
      val info = step.json.as[Info].toOption.getOrElse(Info())

      val dirField = PanelItem.text("dirField", "Directory Field", info.dirField)
      val recursiveField = PanelItem.checkbox("recursive", "Recursive", info.recursive)
      Task {
         Panel {
            dirField :: recursiveField :: Nil
         }
      }
   }
 
   def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
      // A decode failure yields the circe message as Left; success replaces the step's json with
      // the re-encoded Info.
      Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

   // Emits one record per file found under the directory named in each incoming record
   def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
      from.flatMap { doc =>
         BsonETL.get(doc, info.dirField) match {
            case Some(dir: BsonString) =>
               val path = Path(dir.getValue)
               val files = if (info.recursive) recursiveFiles(cxt, path) else flatFiles(cxt, path)
               files.map { file =>
                  // Each output is the input record with the file's path, name, parent folder,
                  // length and modification time added.
                  doc.updated(
                     "file" -> BsonString(file.path.toString),
                     "fileName" -> BsonString(file.path.name),
                     "folderName" -> BsonString(file.path.parent.toString),
                     "fileLength" -> BsonInt64(file.length),
                     "fileLastModified" -> BsonDateTime(file.lastModified)
                  )
               }
            // Records whose field is absent or not a BSON string produce no output.
            case _ => Observable.empty
         }
      }

   def recursiveFiles(cxt: Context, root: Path): Observable[RFile] =
      Observable.fromTask(getUser(cxt)).flatMap { user =>
         // Listings may include non-file entries; collect keeps only RFile values.
         repository.getDescendantsO(user, root).collect { case f: RFile => f }
      }

   def flatFiles(cxt: Context, root: Path): Observable[RFile] =
      Observable.fromTask(getUser(cxt)).flatMap { user =>
         repository.getChildrenO(user, root).collect { case f: RFile => f }
      }

}
