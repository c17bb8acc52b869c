/*
 * Concatenates one string field across records in stream order, writing the growing text into
 * another field of each record. Settings live in step JSON shaped like Info, which the panel
 * reads, the save path rewrites from form results, and build decodes into the stream transform.
 */
package ambience
package etl
package string

import ambience.bson.BsonETL._
import serverui.{PanelBuilder, PanelItem}
import PanelBuilder.{Context => PBContext}
import Builder.{Context => BContext}

import monix.eval.Task
import monix.reactive.Observable

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import cats.implicits._
import com.alvator.arch.LoggingHelper2

import org.mongodb.scala.bson.BsonString

object Accumulate extends PanelBuilder with LoggingHelper2 {
    val stepType = ETLStepType("string.Accumulate")

    final case class Info(
        field:      String  = "",
        addNewline: Boolean = true,
        resultField: String = ""
    )

    override def buildPanel(cxt: PBContext, step: ETLStep) = {
        // Malformed or missing config falls back to Info defaults, so the panel still opens.
        val info       = step.json.as[Info].toOption.getOrElse(Info())
        val field      = PanelItem.text("field", "Field", info.field)
        val addNewline = PanelItem.checkbox("addNewline", "Add Newline", info.addNewline)
        val result     = PanelItem.text("resultField", "Result Field", info.resultField)

        Task(ambience.panel.Panel(field :: addNewline :: result :: Nil))
    }

    def savePanel(
        cxt:         PBContext,
        step:        ETLStep,
        results:     Json
    ) = Task {
        // Decode failures become a Left with circe's message.
        results.as[Info].bimap(
            err  => err.message,
            info => step.copy(json = info.asJson)
        )
    }

    // Appends each record's string field to a running buffer and stores the total so far in resultField
    def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
        // An empty resultField passes records through unchanged.
        if (info.resultField.nonEmpty) {
            // Shared by every record of one run call: "a" then "b" with addNewline yields "a\n"
            // then "a\nb\n".
            val buffer = new StringBuilder()
            from.map { doc =>
                get(doc, info.field) match {
                    case Some(bs: BsonString) => {
                        buffer.append(bs.getValue)
                        if (info.addNewline)
                            buffer.append("\n")
                    }
                    // Missing or non-string values add nothing, yet the record still receives the
                    // current buffer.
                    case _ => ()
                }
                put(doc, info.resultField, BsonString(buffer.result))
            }
        } else from

    def build(cxt: BContext, step: ETLStep) =
        step.json.as[Info].bimap (
            err  => error(step, err),
            info => run(info)
        )
}
