/*
 * Replaces each ETL record whose configured field holds a file name with one carrying that file's
 * contents. build decodes the step's JSON settings over the defaults and hands them to run, which
 * passes every incoming record through load and then loadBytes. The panel methods show and save
 * the same single field setting.
 */
package ambience.repository.etl

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.{LogMessage, LoggingHelper2, Path}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import cats.implicits._

// ==========================================================================================
// = Options and Config
// ==========================================================================================

/* ----------------------------------------------------------------------
 * This step reads the file named in a field and places the contents in a field called "bytes"
 * and the MIME type in a field called "mimeType".
 */
object FileFieldReader extends PanelBuilder with LoggingHelper2 {
	final case class Info(field: String = "file")
	/**
	 * Default settings as JSON, so keys missing from a step keep the default field name "file".
	 */
	val InfoJson: Json = Info().asJson
	
	val stepType: ETLStepType = ETLStepType("repository.FileFieldReader")
	
	def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
	{
		// deepMerge lets the step's keys win, so {"field":"path"} decodes to Info("path"); a
		// decode failure becomes a BuildError.
		InfoJson.deepMerge(step.json).as[Info].bimap(
			err  => error(step, err),
			info => run(cxt)(info))
	}
	
	def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
		// Undecodable JSON falls back to the defaults so the panel still opens.
		val info = step.json.as[FileFieldReader.Info].toOption.getOrElse(FileFieldReader.Info())
		Task(Panel(List(
			PanelItem.text("field", "Field", info.field))))
	}
	
	def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
		Task(
			results.as[Info].bimap(
				err  => err.message,
				info => step.copy(json = info.asJson)))
	
	// ----------------------------------------------------------------------
	
	def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
		// mapEval finishes one record's Task before starting the next, keeping stream order.
		from.mapEval(load(cxt, info))
	
	def load(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
		BsonETL.get(doc, info.field) match {
			case Some(fname: BsonString) =>
				val filename = fname.getValue
				for {
					_   <- cxt.logT(LogMessage.Info(s"Loading $filename"))
					ret <- loadBytes(cxt, filename, doc)
				} yield ret
			
			// A missing or non-string field value passes the record through unchanged.
			case _ => Task.now(doc)
		}
	
	def loadBytes(cxt: Context, filename: String, doc: ETLRecord): Task[ETLRecord] = {
		FileReader.loadBytes(cxt, Path(filename))
			.flatMap {
				case Some(bytes) =>
					// The MIME type is derived from the file name alone.
					Task.now(doc.updated(
						"filename"  -> BsonString(filename),
						"bytes"     -> BsonBinary(bytes),
						"mimeType"  -> BsonString(RepositoryCategory.getMimeType(filename).value)))
				
				// An unreadable file does not raise an error; the record goes to logRecord with a
				// warning.
				case None => cxt.logRecord(doc, LogMessage.Warn(s"Can't read file $filename"))
			}
	}
}
