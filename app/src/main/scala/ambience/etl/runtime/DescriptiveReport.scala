/*
 * Builds an HTML report for an ETL chain set: the set's name and description, then each chain in
 * name order with its steps as a bulleted list and its test inputs. Each step's description comes
 * from its registered step builder's explain result, or else from a resource-bundle template whose
 * placeholders are filled from the step's JSON fields. Chain and step parts are rendered as Tasks
 * and joined in order. In-page anchor links in the finished set report are then rewritten. Plain
 * names are HTML-escaped, while chain and test descriptions are converted from Markdown.
 */
package ambience.etl.runtime

import ambience.etl.*
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.ui.Color
import io.circe.Json
import laika.api.Transformer
import laika.format.{HTML, Markdown}
import laika.markdown.github.GitHubFlavor
import monix.eval.Task
import monix.reactive.Observable

import java.util.ResourceBundle
import scala.util.Try

final case class DescriptiveReport(html: String)

object DescriptiveReport extends LoggingHelper2 {
  lazy val names: ResourceBundle = ResourceBundle.getBundle("i18n/etl")
  /**
   * Template texts keyed by step type id, read by getTemplateDescription.
   */
  lazy val descriptions: ResourceBundle = ResourceBundle.getBundle("i18n/etl-report")

  /**
   * GitHub-flavoured Markdown to HTML, built once on first use and shared by all conversions.
   */
  lazy val MarkdownTransformer = Transformer
    .from(Markdown)
    .to(HTML)
    .using(GitHubFlavor)
    .build

  def html(chainset: ETLChainSet): Task[DescriptiveReport] = {
    val name = s"<div class='etl-chainset-name'>${escapeHtml(chainset.name)}</div>"
    val desc = s"<div class='etl-chainset-desc'>${escapeHtml(chainset.description)}</div>"
    // Sorting by name fixes the chain order whatever order the map holds; mapEval keeps that order
    // in the joined output.
    val chains = chainset.chains.values.toList.sortBy(_.name)
    val descriptions = Observable
      .fromIterable(chains)
      .mapEval(describe)
      .map(_.html)
      .toListL
      .map(_.mkString("\n"))

    for {
      chainsText <- descriptions
      all =
        s"""<div class='etl-chainset-report'>
           |$name
           |$desc
           |$chainsText
           |</div>""".stripMargin
    } yield DescriptiveReport(fixAnchors(chainset, all))
  }

  /**
   * Only single-quoted hrefs that start with '#' are rewritten: with _id "abc", href='#load'
   * becomes href='etl-designer/abc/explain#load'.
   */
  def fixAnchors(chainset: ETLChainSet, in: String): String = {
    val anchoredText = s"href='etl-designer/${chainset._id}/explain#"
    in.replace("href='#", anchoredText)
  }

  def describe(chain: ETLChain): Task[DescriptiveReport] = {
    val name = s"<div class='etl-chain-name'>${escapeHtml(chain.name)}</div>"
    val desc = s"<div class='etl-chain-desc'>${markdownToHtml(chain.description)}</div>"
    val descriptions = Observable
      .fromIterable(chain.steps)
      .mapEval(describe)
      .map(_.html)
      .toListL
      .map(_.mkString("\n"))

    for {
      steps <- descriptions
      bulleted = s"<ul>\n$steps\n</ul>"
      allTests =
        // With no test inputs the whole tests block, header included, is left out.
        if (chain.testInput.nonEmpty) {
          val tests = chain.testInput.sortBy(_.name).map(describeTest).map(_.html).mkString("\n")
          val bulletedTests = s"<ul>\n$tests\n</ul>"
          s"<div class='etl-chain-report-tests'><div class='etl-tests-header'>${escapeHtml(chain.name)} Tests</div>\n$bulletedTests\n</div>"
        } else {
          ""
        }
      all =
        s"""<div id='${escapeHtml(chain.name)}' class='etl-chain-report'>
           |$name
           |$desc
           |$bulleted
           |$allTests</div>""".stripMargin
    } yield DescriptiveReport(all)
  }

  def describe(step: ETLStep): Task[DescriptiveReport] = {
    // Enabled steps lose every leading '#' and disabled ones gain exactly one, so "##load" shows
    // as "load" when enabled and "###load" when disabled.
    val stepName = escapeHtml(if (step.disabled) comment(step.name) else uncomment(step.name))
    val icon =
      if (step.icon.nonEmpty) {
        s"<div class='etl-step-icon fa fa-${escapeHtml(step.icon)}'></div>"
      } else {
        ""
      }
    val name = s"<div class='etl-step-name'>$icon $stepName</div>"

    for {
      optText <- getDescription(step)
      // The description goes in unescaped; template values were already escaped when substituted.
      stepText = optText
        .map { text =>
          s"<div class='etl-step-desc'>$text</div>"
        }
        .getOrElse("")

    } yield DescriptiveReport(
      s"""<li class='etl-step'>
         |$name
         |$stepText
         |</li>""".stripMargin
    )
  }

  def describeTest(ti: ETLTestInput): DescriptiveReport = {
    val name = s"<div class='etl-test-name'><div class='etl-step-icon fa fa-duotone fa-vial'></div>${escapeHtml(ti.name)}</div>"
    val desc = s"<div class='etl-test-desc'>${markdownToHtml(ti.description)}</div>"
    val json = s"<div class='etl-test-record'>${escapeHtml(ti.record.toString)}</div>"
    DescriptiveReport(s"<li class='etl-test'>\n$name\n$desc\n$json</li>")
  }

  /**
   * The template is consulted only when the custom explanation yields None.
   */
  def getDescription(step: ETLStep): Task[Option[String]] =
    getCustomDescription(step).map {
      case Some(s) => Some(s)
      case None    => getTemplateDescription(step)
    }

  def getCustomDescription(step: ETLStep): Task[Option[String]] = {
    StepBuilderRegistry.get(step.stepType) match {
      case Some(b) => b.explain(step)
      case None    => Task.now(None)
    }
  }

  /**
   * Looks in the main report bundle first, then the prefix bundle; a missing key or bundle gives
   * None.
   */
  def getTemplateDescription(step: ETLStep): Option[String] = {
    Try(descriptions.getString(step.stepType.id))
      .orElse(getExtraDescription(step.stepType))
      .map { text =>
        Template(text).substitute((key: String) => fromJson(step.json)(key).map(escapeHtml))
      }
      .toOption
  }

  def getExtraDescription(stepType: ETLStepType): Try[String] = {
    Try {
      // Id "sql.query" reads bundle "i18n/sql-etl-report"; an id with no dot gives an empty
      // prefix.
      val idx = stepType.id.indexOf('.')
      val prefix = if (idx >= 0) stepType.id.substring(0, idx) else ""
      val rb = ResourceBundle.getBundle(s"i18n/$prefix-etl-report")
      rb.getString(stepType.id)
    }
  }

  def fromJson(json: Json)(key: String): Option[String] = {
    json.hcursor
      .downField(key)
      .focus
      .map { value =>
        // JSON strings go in without quotes; numbers, objects and other values go in as compact
        // JSON, so 5 becomes "5". A missing key gives None.
        value.asString.getOrElse(value.noSpaces)
      }
  }

  def stepColor(color: String): String = {
    Color(color) match {
      case Some(c) =>
        val bg = s"background-color: ${c.toHexString};"
        // Lightness below 0.5 picks white text for contrast; otherwise black.
        val fg = s"color: ${if (c.lightness < 0.5) "white" else "black"};"
        bg + fg
      case None => ""
    }
  }

  def comment(s: String): String = s"#$s"

  def uncomment(s: String): String = s.dropWhile(_ == '#')

  def markdownToHtml(md: String): String = {
    MarkdownTransformer.transform(md) match {
      // A failed transform puts an escaped error message into the report instead of failing the
      // Task.
      case Left(err)  => s"Error ${escapeHtml(err.toString)}"
      case Right(str) => str
    }
  }

  /**
   * Replaces the five characters that are special in element text and quoted attributes with their
   * entities.
   */
  private def escapeHtml(s: String): String =
    s.flatMap {
      case '<'  => "&lt;"
      case '>'  => "&gt;"
      case '&'  => "&amp;"
      case '"'  => "&quot;"
      case '\'' => "&#39;"
      case c    => c.toString
    }
}
