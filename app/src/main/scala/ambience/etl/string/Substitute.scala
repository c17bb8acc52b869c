/*
 * Rewrites one string field of each record by expanding it as a template whose placeholders are
 * filled from that record's own fields. The panel methods load and save the step's single field
 * setting as JSON. build decodes the setting and returns a flow that passes each record through
 * StringCategory.getString and writes the expanded text back into the same field.
 */
package ambience
package etl
package string

import ambience.bson.BsonETL
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.param.Template
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import serverui.PanelBuilder
import serverui.PanelBuilder.Context
import serverui.PanelItem.text

object Substitute extends PanelBuilder with LoggingHelper2:
  val stepType: ETLStepType = ETLStepType("string.Substitute")
  
  case class Info(field: String = "")
    
  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    // Undecodable step JSON falls back to an empty Info so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    Task(Panel(List(field)))
  
  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes its message; success stores the re-encoded Info as the step's
      // JSON.
      results.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }
      
  // Replaces the field's string with its template expanded against the record
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      StringCategory.getString(cxt, info.field)(
        (doc, s) => Task.now(BsonETL.put(doc, info.field, BsonString(substitute(s, doc)))), doc
      )
    }
    
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode failures become a BuildError; success partially applies run to give the flow.
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info)(_)
    )
    
  // Fills template placeholders with values taken from the record's fields
  private def substitute(v: String, doc: ETLRecord): String =
    Template(v).substitute(lookup(doc))
    
  private def lookup(doc: ETLRecord): String => Option[String] =
    // Each placeholder name is read as a record field and converted to a string, or None when
    // absent.
    s => BsonETL.get(doc, s).map(BsonUtils.asString)
