/*
 * Loads nine theme CSS files through ThemedFileSystemHelper and wraps each one as a ZipItem named
 * under a group URL prefix. fetchCSSZipItems reads the files one after another through EitherT. It
 * stops at the first Left and returns that message. Otherwise it returns the items in a fixed
 * order: light, dark, ambience, custom, form, then the four CMS files. Each read goes through
 * fetchCSSZipItem, which turns the bytes into a ZipItem with toZipItem.
 */
package ambience
package cms
package management

import java.nio.file.Path

import scala.util.Right

import cats.data.EitherT
import cats.syntax.flatMap._
import cats.syntax.functor._
import com.alvator.arch.LoggingHelper2

import monix.eval.Task

object CSSHelper extends LoggingHelper2 {

  def fetchCSSZipItems(groupUrlPrefix: String): Task[Either[String, List[ZipItem]]] =
    (for {
      light      <- EitherT(fetchCSSZipItem(groupUrlPrefix, lightPath))
      dark       <- EitherT(fetchCSSZipItem(groupUrlPrefix, darkPath))
      ambience   <- EitherT(fetchCSSZipItem(groupUrlPrefix, ambiencePath))
      custom     <- EitherT(fetchCSSZipItem(groupUrlPrefix, customPath))
      form       <- EitherT(fetchCSSZipItem(groupUrlPrefix, formPath))
      cms        <- EitherT(fetchCSSZipItem(groupUrlPrefix, cmsPath))
      extras     <- EitherT(fetchCSSZipItem(groupUrlPrefix, cmsExtrasPath))
      responsive <- EitherT(fetchCSSZipItem(groupUrlPrefix, cmsResponsivePath))
      cmsCustom  <- EitherT(fetchCSSZipItem(groupUrlPrefix, cmsCustomPath))
    } yield List(light, dark, ambience, custom, form, cms, extras, responsive, cmsCustom)).value

  def fetchCSSZipItem(groupUrlPrefix: String, path: Path): Task[Either[String, ZipItem]] =
    // A Left message passes through unchanged, and only a successful read becomes a ZipItem.
    ThemedFileSystemHelper.getBytes(path).map {
      case Left(msg)    => Left(msg)
      case Right(bytes) => Right(toZipItem(groupUrlPrefix, path, bytes))
    }

  def toZipItem(groupUrlPrefix: String, path: Path, bytes: Array[Byte]): ZipItem = {
    // An empty prefix yields just the path. For example, prefix "g" and path "css/a.css" give
    // "g/css/a.css", which cms.Util.fixURLSlashes then normalizes.
    val name =
      cms.Util.fixURLSlashes(if (groupUrlPrefix.nonEmpty) s"$groupUrlPrefix/$path" else s"$path")
    ZipItem(name, bytes)
  }

  /**
   * Paths relative to the web root, as ThemedFileSystemHelper looks them up in the active theme.
   */
  lazy val lightPath        = Path.of(CSS.Ambience.light)
  lazy val darkPath         = Path.of(CSS.Ambience.dark)
  lazy val ambiencePath     = Path.of(CSS.Ambience.ambience)
  lazy val customPath       = Path.of(CSS.Ambience.custom)
  lazy val formPath         = Path.of(CSS.Ambience.form)
  lazy val cmsPath          = Path.of(CSS.CMS.cms)
  lazy val cmsExtrasPath    = Path.of(CSS.CMS.extras)
  lazy val cmsResponsivePath = Path.of(CSS.CMS.responsive)
  lazy val cmsCustomPath    = Path.of(CSS.CMS.custom)
}
