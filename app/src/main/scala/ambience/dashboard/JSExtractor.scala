/*
 * Gathers a dashboard's JavaScript snippets into one script text built by ScriptsBuilder. A Mongo
 * Document is turned into JSON and then decoded into the nested case classes. Each script it finds
 * is passed to addScript. If parsing or decoding fails, a warning is logged and the output of a
 * fresh, empty builder is returned.
 */
package ambience
package dashboard

import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.module.UserDB.User
import ambience.scripts.ScriptsBuilder

object JSExtractor extends LoggingHelper2 {

  final case class JSScript(content: String)

  final case class ScriptInfo(properties: JSProperties, pages: Map[String, JSPage])

  final case class JSProperties(script: Option[String])

  final case class JSPage(views: List[JSView])

  final case class JSView(view: Option[JSView2])

  final case class JSView2(advanced: Option[JSAdvanced], script: Option[String])

  final case class JSAdvanced(dataScript: Option[String])

  def apply(user: User, dash: Document): Task[JSScript] = parse(dash.toJson()) match {
    case Right(json) ⇒ apply(user, json)
    case Left(value) =>
      log.warn(s"Can't parse dashboard as json: $value")
      Task.now(JSScript(new ScriptsBuilder().toString))
  }

  /**
   * Decoding runs inside the Task, so it happens only when the task is run.
   */
  def apply(user: User, dash: Json): Task[JSScript] = Task {
    dash.as[ScriptInfo] match {
      case Right(si) ⇒ buildScript(user, si)
      case Left(value) =>
        log.warn(s"Dashboard does not comply with ScriptInfo: $value")
        JSScript(new ScriptsBuilder().toString)
    }
  }

  def buildScript(user: User, si: ScriptInfo): JSScript = {
    val sb = new ScriptsBuilder
    for {
      // The dashboard-level script is added before any page script.
      s <- si.properties.script
    } sb.addScript(s, List("cxt"))
    for {
      // Pages come from a Map, so their scripts follow the map's iteration order.
      p <- si.pages.values
      sv <- p.views
      v <- sv.view
    } {
      for (s <- v.script) {
        sb.addScript(s, List("cxt"))
      }
      // A view may add both a "cxt" script and a "data" script.
      for (a <- v.advanced; s <- a.dataScript) {
        sb.addScript(s, List("data"))
      }
    }
    JSScript(sb.toString)
  }
}
