/*
 * Right-pads a string field of each record to a set length as an ETL step. buildPanel shows the
 * step's field, length and suffix for editing, savePanel decodes the submitted JSON into Info and
 * stores it back in the step, and build decodes that stored JSON and hands it to run. run changes
 * only strings shorter than the length; all other records pass through unchanged.
 */
package ambience.etl.string

import ambience.bson.BsonETL._
import ambience.etl.string.StringCategory._
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
 * RightPad - if the string in a field is not as long as the specified length, the string is right padded with the specified suffix
 * and truncated to the specified length
 */
object RightPad extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("string.RightPad")

  case class Info(field: String = "", length: Int = 0, suffix: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json

    // Missing or undecodable JSON falls back to Info(), giving an empty field, length 0 and an
    // empty suffix.
    val info   = json.as[Info].toOption.getOrElse(Info())
    val field  = PanelItem.text   (id = "field",  label = "Field",  value = info.field)
    val length = PanelItem.integer(id = "length", label = "Length", value = info.length)
    val suffix = PanelItem.text   (id = "suffix", label = "Suffix", value = info.suffix)

    Task(Panel(field :: length :: suffix :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    def saveStep(info: Info): ETLStep = {
      val json = info.asJson
      step.copy(json = json)
    }
    // A decode failure becomes Left with the decoder's message.
    results.as[Info].bimap(err => err.message, saveStep)
  }

  def run (cxt: Builder.Context) (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // An empty suffix pads with single spaces.
    val suffix    = if (info.suffix.isEmpty) " " else info.suffix
    // Repeating the suffix length times always gives enough characters, even for an empty string,
    // because each repeat adds at least one. With suffix "ab", length 5 and "x": "x" plus
    // "ababababab" is taken to "xabab".
    val suffixStr = suffix * info.length

    from mapEval { doc =>
      StringCategory.getString(cxt, info.field) { case (doc, str) =>
        // Strings already at or over the length are left as they are and never truncated.
        if (str.length < info.length) {
          val result = (str + suffixStr).take(info.length)
          Task.now(doc.put(info.field, BsonString(result)))
        }
        else Task.now (doc)
      } (doc)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // run(cxt) is curried, so the decoded Info yields the record transform.
    json.as[Info].bimap(err => error(step, err), run(cxt))
  }
}
