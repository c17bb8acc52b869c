package ambience
package cms
package management

import java.nio.file.Path

import scala.util.Right

import cats.data.EitherT
import cats.syntax.flatMap._
import cats.syntax.functor._
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2

import monix.eval.Task

import module.ProjectConfig

object CSSHelper extends LoggingHelper2 {

  /**
   * Fetches run one after another; the first Left stops the rest and its message becomes the
   * result. The list keeps the order of the steps.
   */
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
    ThemedFileSystemHelper.getBytes(path).map {
      case Left(msg)    => Left(msg)
      case Right(bytes) => Right(toZipItem(groupUrlPrefix, bytes))
    }

  def toZipItem(groupUrlPrefix: String, bytes: Array[Byte]): ZipItem = {
    val name =
      // An empty prefix gives the bare name, so no leading slash is added.
      cms.Util.fixURLSlashes(if (groupUrlPrefix.nonEmpty) s"$groupUrlPrefix/${CSS.CMS.cms}" else s"${CSS.CMS.cms}")
    ZipItem(name, bytes)
  }

  /**
   * Lazy, so ProjectConfig is looked up on first use rather than when the object loads. All the
   * paths below wait on it.
   */
  lazy val projectConfig = Elixir.get[ProjectConfig]

  /**
   * The absolute web root keeps the resolved paths independent of the working directory.
   */
  lazy val dir = java.nio.file.FileSystems.getDefault.getPath(projectConfig.WebRootDir.getAbsolutePath)

  lazy val lightPath        = dir.resolve(CSS.Ambience.light)
  lazy val darkPath         = dir.resolve(CSS.Ambience.dark)
  lazy val ambiencePath     = dir.resolve(CSS.Ambience.ambience)
  lazy val customPath       = dir.resolve(CSS.Ambience.custom)
  lazy val formPath         = dir.resolve(CSS.Ambience.form)
  lazy val cmsPath          = dir.resolve(CSS.CMS.cms)
  lazy val cmsExtrasPath    = dir.resolve(CSS.CMS.extras)
  lazy val cmsResponsivePath = dir.resolve(CSS.CMS.responsive)
  lazy val cmsCustomPath    = dir.resolve(CSS.CMS.custom)
}
