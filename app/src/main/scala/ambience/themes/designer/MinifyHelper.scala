/*
 * Produces minified CSS for stored theme files, and other paths get no minified copy. The bytes
 * are decoded as UTF-8, minified as text, then encoded again as UTF-8.
 */
package ambience
package themes
package designer

import com.alvator.arch.LoggingHelper2
import net.logicsquad.minifier.css.CSSMinifier
import scala.util._
import java.io._

object MinifyHelper extends LoggingHelper2 {

  def minify(path: String, bytes: Array[Byte]): Option[Array[Byte]] =
    // The suffix check is case-sensitive: site.css yields Some, while site.CSS yields None.
    if (path endsWith ".css") Some(minifyCSSBytes(bytes)) else None

  def minifyCSSBytes(bytes: Array[Byte]): Array[Byte] =
    minifyCSS(new String(bytes, "UTF-8")).getBytes("UTF-8")

  // Falls back to the original CSS when minification fails.
  def minifyCSS(css: String): String =
    Try {
      val in = new StringReader(css)
      val minifier = new CSSMinifier(in)
      val out = new StringWriter
      minifier.minify(out)
      out.toString
    } match {
      case Failure(ex) =>
        // Logs only the exception message, not the stack trace.
        log.error(ex.getMessage)
        css
      case Success(minified) => minified
    }
}
