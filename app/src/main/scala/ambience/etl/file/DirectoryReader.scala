/*
 * Expands each incoming record into one record per file found under a directory whose path is read
 * from a configured field of that record. Step settings are decoded into Info, with defaults
 * filled in by build before the expansion flow is created. The panel methods edit those same
 * settings in the step's JSON. run picks recursiveFiles or flatFiles, then copies the record once
 * per file, adding that file's path, name, parent folder, size and modification time.
 */
package ambience.etl.file

import java.io.File

import ambience.etl._
import ambience.etl.file.FileCategory.canRead
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64}

object DirectoryReader extends PanelBuilder with LoggingHelper2 {

  final case class Info(dirField: String = "", recursive: Boolean = true)
  val InfoJson = Info().asJson

  val stepType = ETLStepType("file.DirectoryReader")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // deepMerge lets keys present in the step JSON override the defaults, so a step that sets only
    // dirField still decodes with recursive = true.
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  //////////  Panel  //////////

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Settings that fail to decode show as defaults rather than failing the panel.
    val info = json.as[Info].toOption getOrElse Info()

    val dirField = PanelItem.text("dirField", "Directory Field", info.dirField)
    val recursiveField =
      PanelItem.checkbox("recursive", "Recursive", info.recursive)

    Task(Panel(List(dirField, recursiveField)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: io.circe.Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  //////////  File Walker  //////////

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.flatMap(doc => {
      // If the field is absent or not a string, the result is None and the record produces no
      // output.
      doc.get[BsonString](info.dirField).map(_.getValue).map(new File(_)) match {
        case Some(dir) if canRead(dir) && dir.isDirectory =>
          val files =
            if (info.recursive) recursiveFiles(dir)
            else flatFiles(dir)
          files.map(file => doc.updated(
            "file"             -> BsonString(standardiseSlashes(file.getAbsolutePath)),
            "fileName"         -> BsonString(file.getName),
            "folderName"       -> BsonString(file.getAbsoluteFile.getParentFile.getName),
            "fileLength"       -> BsonInt64(file.length),
            "fileLastModified" -> BsonDateTime(file.lastModified)
          ))
        // Reached for an unreadable path and also for a readable path that is an ordinary file;
        // the error is logged and the record yields nothing.
        case Some(dir) =>
          val msg = Error(s"Can't access directory ${dir.getAbsolutePath} - check folder restrictions")
          Observable.fromTask(cxt.logT(msg)).ignoreElements
        case None =>
          Observable.empty
      }
    })

  def recursiveFiles(root: File): Observable[File] = {
    if (root.isDirectory) {
      val children = Option(root.listFiles()) getOrElse Array.empty[File]
      // Children are walked depth-first in name order and concatenated, so a root holding a/x and
      // b.txt emits a/x before b.txt; empty subdirectories emit nothing.
      val flows: Array[Observable[File]] = children.sortBy(_.getName).map(recursiveFiles)
      Observable.fromIterable(flows).flatten
    } else
      Observable(root)
  }

  def flatFiles(root: File): Observable[File] = {
    if (root.isDirectory) {
      val children = Option(root.listFiles()) getOrElse Array.empty[File]
      // Subdirectories are emitted as entries themselves, not descended into.
      Observable.fromIterable(children.sortBy(_.getName))
    } else
      Observable(root)
  }

  private def standardiseSlashes(path: String): String = {
    // On Windows, C:\a\b becomes C:/a/b.
    if (File.separatorChar != '/') path.replace(File.separatorChar, '/')
    else path
  }
}
