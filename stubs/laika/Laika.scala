// A stand-in for the Laika markup library (org.typelevel/planet42 laika-core): no Scala 3 build of it is
// served here, and the Scala 2.13 one does not link against the Scala 3 cats. Only what the program calls:
// Transformer.from(Markdown).to(HTML).using(GitHubFlavor).build.transform(markdown), done with commonmark.

package laika.format {
  sealed trait MarkupFormat
  object Markdown extends MarkupFormat

  sealed trait RenderFormat
  object HTML extends RenderFormat
}

package laika.markdown.github {
  /** GitHub's Markdown: tables, strikethrough and bare links. */
  object GitHubFlavor extends laika.api.Extension
}

package laika.api {
  import org.commonmark.ext.autolink.AutolinkExtension
  import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
  import org.commonmark.ext.gfm.tables.TablesExtension
  import org.commonmark.parser.Parser
  import org.commonmark.renderer.html.HtmlRenderer

  import scala.jdk.CollectionConverters._
  import scala.util.Try

  trait Extension

  final case class TransformationError(message: String) {
    override def toString: String = message
  }

  /** Markdown to HTML; with GitHubFlavor the GitHub extensions are on. */
  final class Transformer private (gitHub: Boolean) {
    private val extensions =
      if (gitHub) List(TablesExtension.create(), StrikethroughExtension.create(), AutolinkExtension.create()) else Nil
    private val parser   = Parser.builder().extensions(extensions.asJava).build()
    private val renderer = HtmlRenderer.builder().extensions(extensions.asJava).build()

    def transform(input: String): Either[TransformationError, String] =
      Try(renderer.render(parser.parse(input))).toEither.left.map(ex => TransformationError(ex.toString))
  }

  object Transformer {
    def from(format: laika.format.MarkupFormat): From = new From

    final class From {
      def to(format: laika.format.RenderFormat): Builder = new Builder(false)
    }

    final class Builder(gitHub: Boolean) {
      def using(extension: Extension): Builder = new Builder(gitHub || extension == laika.markdown.github.GitHubFlavor)
      def build: Transformer = new Transformer(gitHub)
    }
  }
}
