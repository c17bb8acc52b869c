/*
 * Turns a stored form document into one JSScript by rendering it as JSON, decoding its items, and
 * passing the pre, post and submit scripts of root items to a ScriptsBuilder. A parse or decode
 * failure is logged as a warning and yields the text of an empty builder, not a failed Task.
 */
package ambience.form

import ambience.module.UserDB
import ambience.scripts.ScriptsBuilder
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.{Decoder, Json}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object JSExtractor extends LoggingHelper2 {

  final case class JSScript(content: String)

  final case class ScriptInfo(items: List[JSItem])

  final case class JSItem(itemType: Option[String], preScript: Option[String], postScript: Option[String], submitScript: Option[String])

  def apply(user: UserDB.User, form: Document): Task[JSScript] = {

    // Parsing happens eagerly when this is called; only the decode in the Json overload is
    // deferred into the Task.
    val maybeJson: Either[io.circe.Error, Json] = parse(form.toJson)

    maybeJson match {
      case Right(json) => apply(user, json)
      case Left(value) =>
        log.warn(s"Can't parse form as json: $value")
        Task.now(JSScript(new ScriptsBuilder().toString))
    }
  }

  def apply(user: UserDB.User, form: Json): Task[JSScript] = Task {
    val maybeObject: Decoder.Result[ScriptInfo] = form.as[ScriptInfo]

    maybeObject match {
      case Right(si) => buildScript(user, si)
      case Left(value) =>
        log.warn(s"Form does not comply with ScriptInfo: $value")
        JSScript(new ScriptsBuilder().toString)
    }
  }

  def buildScript(user: UserDB.User, si: ScriptInfo): JSScript = {
    val sb = new ScriptsBuilder()

    // Scripts are taken from root items only
    si.items.filter(i => i.itemType.getOrElse("") == "root").foreach { i =>
      // For each root item, present scripts are added in pre, post, submit order, each with the
      // single parameter name "cxt".
      if (i.preScript.nonEmpty) sb.addScript(i.preScript.getOrElse(""), List("cxt"))
      if (i.postScript.nonEmpty) sb.addScript(i.postScript.getOrElse(""), List("cxt"))
      if (i.submitScript.nonEmpty) sb.addScript(i.submitScript.getOrElse(""), List("cxt"))
    }

    JSScript(sb.toString)
  }
}
