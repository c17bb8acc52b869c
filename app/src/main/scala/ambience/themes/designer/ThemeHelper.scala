/*
 * Builds GravityResponse replies from theme file operations. fileList fetches a theme's files from
 * the lazily resolved ThemeAPI, sorts them by path, renders each through the matching toJson
 * overload and joins the results into one JSON array string. toResponse turns a failed task result
 * into a bad request and anything else into a default response.
 */
package ambience
package themes
package designer

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.Gravity.{BadRequestResponse, NotFoundResponse}
import com.alvator.gravity.GravityResponse._
import io.circe.Json
import monix.eval.Task
import theme._

object ThemeHelper extends LoggingHelper2 {
  /**
   * Lazy, so the Elixir lookup runs on first use rather than when the object loads.
   */
  lazy val themeAPI: ThemeAPI = Elixir.get[ThemeAPI]

// ================ Supporting Methods ================

  def fileList(themeId: ThemeId): Task[GravityResponse] = themeAPI.fileList(themeId) map {
    case Left(msg)     => NotFoundResponse(msg)
    case Right(list)   =>
      val jsonStr = list
        .sortBy(_.path)
        .map {
          case fi: FileInfo.WebFolder   => toJson(fi).noSpaces
          case fi: FileInfo.Collection  => toJson(fi).noSpaces
        }
        .mkString("[", ",", "]")
      json(jsonStr)
  }

  def toResponse(msg: String, task: Task[Either[String, _]]): Task[GravityResponse] =
    task map {
      case Left(msg) => BadRequestResponse(msg)
      case _         => GravityResponse()
    }

  def toJson(fi: FileInfo.WebFolder): Json = {
    Json.fromFields(List(
      "path"        -> Json.fromString(fi.path),
      "rootFolder"  -> Json.fromString(fi.root),
      "ext"         -> Json.fromString(extension(fi.path)),
      "inWebFolder" -> Json.fromBoolean(true),
    ))
  }

  def toJson(fi: FileInfo.Collection): Json = {
    // Wraps the long as a string inside {"$date":{"$numberLong":...}}.
    def date(l: Long): Json = Json.fromFields(List("$date" -> Json.fromFields(List("$numberLong" -> Json.fromString(l.toString)))))
    val l = List(
      "_id"         -> Json.fromString(fi.id),
      "path"        -> Json.fromString(fi.path),
      "rootFolder"  -> Json.fromString(fi.root),
      "ext"         -> Json.fromString(extension(fi.path)),
      "inWebFolder" -> Json.fromBoolean(fi.inWebFolder),
    )
    // "updated" is prepended only when the timestamp is present.
    Json.fromFields(
      fi.updated.map(updated => "updated" -> date(updated) :: l).getOrElse(l)
    )
  }

  /**
   * Takes the text after the last dot, so "main.min.css" gives "css", and "README" or "a." gives
   * "".
   */
  def extension(path: FilePath): String = {
    val idx = path lastIndexOf '.'
    if (idx == -1) "" else path.substring(idx + 1, path.length)
  }
}
