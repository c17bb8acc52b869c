/*
 * Turns a stored record editor document into one JavaScript text: the document becomes JSON,
 * absent script fields take defaults, the result is decoded into ScriptInfo, and buildScript adds
 * the enabled scripts to a ScriptsBuilder. A parse or decode failure is logged and yields an empty
 * ScriptsBuilder's text, not a failed Task.
 */
package ambience.recordeditor.editor

import ambience.module.UserDB.User
import ambience.recordeditor.Model.{CustomSearch, EditScripts, LayoutScripts}
import ambience.scripts.ScriptsBuilder
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object JSExtractor extends LoggingHelper2:

  final case class JSScript(content: String)

  def apply(user: User, re: Document): Task[JSScript] =
    parse(re.toJson) match
      case Right(json) =>
        // In circe's deepMerge the argument wins, so stored fields override JsonInfo and only
        // absent ones take its defaults.
        JSExtractor(user, JsonInfo.deepMerge(json))
      case Left(value) =>
        log.warn("Can't parse record editor as json: " + value)
        Task.now(JSScript(ScriptsBuilder().toString))

  def apply(user: User, dash: Json): Task[JSScript] =
    Task:
      dash.as[ScriptInfo] match
        case Right(si)   => buildScript(user, si)
        case Left(value) =>
          log.warn("RecordEditor does not comply with ScriptInfo: " + value)
          JSScript(ScriptsBuilder().toString)

  final case class ScriptInfo(
    editScripts: EditScripts,
    layoutScripts: LayoutScripts,
    customSearch: CustomSearch,
  )

  /**
   * Defaults: edit scripts off, layout scripts on, every script empty.
   */
  val JsonInfo: Json = ScriptInfo(
    EditScripts(enabled = false, "", "", "", "", ""),
    LayoutScripts(true, "", ""),
    CustomSearch("", ""),
  ).asJson

  def buildScript(user: User, si: ScriptInfo) =
    val sb = ScriptsBuilder()
    // Edit scripts get the cxt parameter list; layout and search scripts get none.
    if si.editScripts.enabled then
      sb.addScript(si.editScripts.preDisplay, List("cxt"))
      sb.addScript(si.editScripts.preHolder, List("cxt"))
      sb.addScript(si.editScripts.preUI, List("cxt"))
      sb.addScript(si.editScripts.postHolder, List("cxt"))
      sb.addScript(si.editScripts.postUI, List("cxt"))
    if si.layoutScripts.enabled then
      sb.addScript(si.layoutScripts.display, Nil)
      sb.addScript(si.layoutScripts.header, Nil)
      // Custom search scripts are added only when layout scripts are enabled.
      sb.addScript(si.customSearch.init, Nil)
      sb.addScript(si.customSearch.results, Nil)
    JSScript(sb.toString)
