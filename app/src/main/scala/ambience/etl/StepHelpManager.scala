package ambience.etl

import com.alvator.arch.{ARM, LoggingHelper2}
import java.io.InputStream
import laika.api._
import laika.format._
import laika.markdown.github.GitHubFlavor
import com.alvator.webserver.{I18N, WebReply}
import com.alvator.gravity.GravityResponse
import com.alvator.arch.enrichInputStream

/**
 * A helper class for retrieving and rendering the step-help for transforms.
 */
class StepHelpManager(id: String, webReply: WebReply)
    extends LoggingHelper2 {
  
  /**
   * @param path the path to the help information, unique within its language
   * @param language the ambience language the help should be provided in
   * @return a GravityResponse with the transformed result, if found
   */
  def apply(path: String, language: I18N.Language): Option[GravityResponse] = {
    // The webapp copy is tried first, so it overrides the jar copy; None only when neither holds
    // the file.
    log.info(s"stepHelp ${path}")
    (fromWeb(path, language) orElse fromJar(path, language))
      .map(s => GravityResponse.html(markdownToHtml(s)))
  }

  /**
   * Look for the requested step-help in the webapp, under the
   * step-help folder of this id.
   * 
   * @param path the path to the help information, unique within its language
   * @param language the ambience language the help should be provided in
   * @return the raw markdown source as a String
   */
  def fromWeb(path: String, language: I18N.Language): Option[String] =
    // Unlike the jar lookup, this path is scoped by id.
    webReply.buildHtml(
      s"${id}/step-help/${languageFolder(language)}/${path}.md",
      language,
      Map()
    )

  /**
   * Look for the requested step-help in the jar.
   *
   * @param path the path to the help information, unique within its language
   * @param language the ambience language the help should be provided in
   * @return the raw markdown source as a String
   */
  def fromJar(path: String, language: I18N.Language): Option[String] =
    // getResourceAsStream gives null for a missing resource; Option turns that into None.
    Option(
      classLoader.getResourceAsStream(
        s"step-help/${languageFolder(language)}/${path}.md"
      )
    ).map { (is: InputStream) =>
      // ARM closes the stream once its text has been read.
      ARM.run { arm =>
        arm.manage(is).text
      }
    }

  // Every language currently uses the English folder
  def languageFolder(language: I18N.Language): String = "en"

  /**
   * Transform markdown to HTML
   *
   * @param md the markdown formatted String to process
   * @return the resulting HTML processed from the markdown
   */
  private def markdownToHtml(md: String): String = {
    MarkdownTransformer.transform(md) match {
      // A failed transform still yields a page showing the error, not None.
      case Left(err) => s"Error ${err}"
      case Right(str) => str
    }
  }

  lazy val MarkdownTransformer =
    Transformer
      .from(Markdown)
      .to(HTML)
      .using(GitHubFlavor)
      .build

  /**
   * Taken from whichever thread first uses it, then kept for this manager's lifetime.
   */
  lazy val classLoader =
    Thread.currentThread.getContextClassLoader
}
