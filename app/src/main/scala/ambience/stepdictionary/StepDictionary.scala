/*
 * Builds a label lookup from ResourceBundles and turns ETL categories and step types into Category
 * and Step records labelled through it. The bundle map loads lazily on the first i18n call and is
 * reused afterwards.
 */
package ambience.stepdictionary

import java.util.{Locale, ResourceBundle}

import ambience.etl.{ETLDesignerModule, ETLNodeCategory, ETLStepType, I18NRegistry}
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.webserver.WebReply

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

class StepDictionary(module: ETLDesignerModule, webReply: WebReply) extends LoggingHelper2 {
  import StepDictionary._

  /**
   * Bundles load in sorted name order, and toMap keeps the last value for a key, so a later bundle
   * overrides an earlier one.
   */
  lazy val bundles: Map[String, String] = buildBundles()
  lazy val response: GravityResponse = buildResponse()

  def buildResponse(): GravityResponse = {
    Gravity.OkResponse
  }

  protected def buildCategory(category: ETLNodeCategory): Option[Category] = {
    val sc = category.definition
    // A category with no step types gives None, so callers can drop it.
    if (sc.stepTypes.nonEmpty)
      Some(Category(
        sc.categoryId,
        i18n(sc.categoryId),
        sc.stepTypes.map(buildStep)
      ))
    else
      None
  }

  protected def buildStep(step: ETLStepType): Step = {
    Step(
      step.id,
      i18n(step.id),
      buildHtml(step.id)
    )
  }

  protected def buildHtml(stepId: String): String = {
    // TODO: Build this
    "TODO"
  }

  protected def buildBundles(): Map[String, String] = {
    // Adding "etl" to a Set avoids loading it twice if the registry already lists it.
    val props = (I18NRegistry.getNames() ++ Set("etl")).toSeq.sorted
    log.info(s"Loading bundles: ${props.mkString(",")}")
    props
      .flatMap(lookupMap)
      .flatMap { rb =>
        val keys = rb.keySet().asScala
        keys.map {
          key =>
            key -> rb.getString (key)
        }
      }
      .toMap
  }

  def i18n(s: String): String = {
    // A missing key falls back to itself, so i18n("x") returns "x".
    bundles.getOrElse(s, s)
  }

  protected def lookupMap(bundleName: String): Option[ResourceBundle] = {
    // A bundle that fails to load is logged and skipped instead of failing the whole map.
    Try(ResourceBundle.getBundle(s"i18n/$bundleName", Locale.getDefault)) match {
      case Success(rb) =>
        Some(rb)
      case Failure(ex) =>
        log.error(s"Bundle error in lookupMap($bundleName): $ex")
        None
    }
  }
}

object StepDictionary {
  final case class Category(
    id: String,
    label: String,
    steps: List[Step],
  )

  final case class Step(
    id: String,
    label: String,
    html: String,
  )
}
