package ambience
package form

import ambience.module.UserDB.User
import ambience.scripts.ScriptsBuilder
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.parser.parse
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

/**
  * Extracts custom CSS from a response form.
  */
object CSSExtractor extends LoggingHelper2 {

	/**
	 * Holds the extracted custom CSS.
	 */
	final case class CustomCSS(
		content: String
	)

	/**
	 * Synopsis to pull all items out of form.
	 *
	 * @param items items of the form.
	 */
	final case class CSSInfo(items: List[JSItem])

	/**
	 * Synopsis of item.
	 * @param itemType item type.
	 * @param customCSS custom CSS.
	 */
	final case class JSItem(itemType: Option[String], customCSS: Option[String])

	/**
	 * Build the CSS from the form.
	 *
	 * @param user user.
	 * @param form form.
	 * @return custom CSS.
	 */
	def apply(user: User, form: Document): Task[CustomCSS] = {
		// An unparsable form is logged and returns an empty ScriptsBuilder's output, so the Task
		// still succeeds.
		parse(form.toJson()) match {
			case Right(j)  => apply(user, j)
			case Left(t) =>
				log.warn(s"Can't parse form as json: $t")
				Task.now(
					CustomCSS(
						new ScriptsBuilder().toString()
					)
				)
		}
	}

	/**
	 * Build the CSS from the form.
	 *
	 * @param user user.
	 * @param form form.
	 * @return custom CSS.
	 */
	def apply(user: User, form: Json): Task[CustomCSS] = Task{
		// Missing itemType or customCSS decodes as None; a decode failure falls back like a parse
		// failure.
		form.as[CSSInfo] match {
			case Right(si) => buildScript(user, si)
			case Left(t) =>
				log.warn(s"Form does not comply with ScriptInfo: $t")
				CustomCSS(
					new ScriptsBuilder().toString()
				)
		}
	}

	def buildScript(user: User, si: CSSInfo): CustomCSS = {

		// CSS from several root items is joined in list order with no separator; with no root
		// items the content is empty.
		val sb = new java.lang.StringBuffer()

		// only root items contribute CSS.
		si
			.items
			.filter(i => i.itemType.getOrElse("") == "root")
			.foreach {
				i =>
					if (i.customCSS.nonEmpty) sb.append(i.customCSS.getOrElse(""))
			}
		CustomCSS(sb.toString)
	}
}
