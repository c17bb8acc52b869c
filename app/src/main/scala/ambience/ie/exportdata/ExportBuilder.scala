/*
 * Base for exporters: each one supplies a file extension and a run method, and this shares
 * temp-file creation, result construction and field lookup, including dotted paths into nested
 * documents.
 */
package ambience.ie.exportdata

import java.nio.file.{Path, Files}

import org.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.Elixir
import com.alvator.mongodb.BsonUtils

import monix.eval.Task

import ambience.exportdata.ExportInfo
import ambience.ie.db.ExportDB
import ExportHandler._

trait ExportBuilder {
  /*
   * Abstract
   */
  val ext: String

  def run (info: ExportInfo): Task[Either[String, ExportHandler.ExportFileInfo]]
  
  /*
   * Declarations
   */
  val exportDB = Elixir.get[ExportDB]

  def createTempFile (ext: String): Path = {
    val fileId = java.util.UUID.randomUUID.toString
    
    // The random UUID keeps concurrent exports from clashing on the prefix.
    Files.createTempFile("export-" + fileId, "." + ext)
  }

  def buildFileInfo (exportId: String, path: Path): ExportFileInfo =
    ExportFileInfo (exportId, path, ext)

  /**
   * Any dot makes the field a nested path; for example "a.b" on {a: {b: 1}} gives Some(1).
   */
  def getDocValue (field: String, doc: Document): Option[BsonValue] = {
    if (field contains ".")
       walkDocument (field.split('.').toList, doc.toBsonDocument)
    else
       doc get field
  }

  /**
   * Here the caller decides nesting, so a top-level key containing a dot can still be read
   * directly.
   */
  def getDocValue (isNested: Boolean, field: String, doc: Document): Option[BsonValue] = {
    if (isNested)
       walkDocument (field.split('.').toList, doc.toBsonDocument)
    else
       doc get field
  }
  
  private def walkDocument(path: List[String], bv: BsonValue): Option[BsonValue] = path match {
    case field :: xs =>
      bv match {
        case bd: BsonDocument =>
            // Option guards against the null returned for a missing key, which ends the walk with
            // None.
            Option (bd.get(field)).flatMap { (bv2: BsonValue) => walkDocument (xs, bv2) }

        case bv: BsonValue =>
            // A scalar or array cannot hold the remaining fields of the path.
            None
      }
      
    case Nil => 
      // A path that ends on an array yields None, as does a path through a scalar.
      if (bv.isArray) None
      else            Some(bv) 
  }

  def format (bv: BsonValue): String = BsonUtils.asString(bv)
}
