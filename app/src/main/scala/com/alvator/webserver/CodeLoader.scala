package com.alvator.webserver

import java.io.File
import java.nio.file.Files

import com.alvator.arch.DataBytes
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, IfNoneMatchHandler, RequestMatcher}

object CodeLoader {

  /**
   * Where a module's client script is: WebScript is its path below WebRootDir, e.g.
   * "js/elx-x-client-fastopt.js".
   */
  trait Options {
    def WebScript: String
    def WebRootDir: File
  }

  /**
   * The client script to serve: of the fast build (WebScript, "-fastopt.js") and the full build
   * ("-opt.js" beside it), the one written later; WebScript's file when neither exists.
   */
  def laterCodeFile(options: Options): File = {
    val fast = new File(options.WebRootDir, options.WebScript)
    val full = new File(options.WebRootDir, options.WebScript.replace("-fastopt.js", "-opt.js"))
    List(fast, full).filter(_.isFile).sortBy(-_.lastModified).headOption.getOrElse(fast)
  }

  /**
   * A loaded script: its file, the file's time when loaded and the tag of its content.
   */
  final case class Code(file: File, lastModified: Long, eTag: String) {
    def name: String = s"js/client-$eTag.js"
  }

  def load(options: Options): Option[Code] = {
    val file = laterCodeFile(options)
    if (file.isFile) {
      val lastModified = file.lastModified
      Some(Code(file, lastModified, ETag.computeETag(Files.readAllBytes(file.toPath))))
    } else None
  }

  val NoCodeName = "js/client-none.js"
}

/**
 * Serves a module's client script under a name that holds the script's tag, so the name changes
 * whenever the script does and a browser never runs a stale copy.
 */
trait CodeLoader {
  def options: CodeLoader.Options

  protected def code: Option[CodeLoader.Code]

  /**
   * The script's path relative to the module, for the page's script tag ("clientjs").
   */
  def CodeName: String = code.map(_.name).getOrElse(CodeLoader.NoCodeName)

  /**
   * Matches GET js/client-*.js below the module and answers with the current script (304 when the
   * request already holds its tag, 404 when there is no script).
   */
  lazy val route: GravityRoute = GravityRoute(
    RequestMatcher.and(RequestMatcher.get, isCodeName),
    serve,
    GravityRoute.descendAll
  )

  private val isCodeName: RequestMatcher = _.unmatchedPath.segments.map(_.value) match {
    case Vector("js", name) => name.startsWith("client-") && name.endsWith(".js")
    case _                  => false
  }

  private def serve: Handler = { (request: GravityRequest) =>
    code match {
      case Some(c) =>
        val response = GravityResponse(Status.OK, Headers(GravityResponse.Javascript, Header.ETag(c.eTag)), DataBytes(c.file))
        IfNoneMatchHandler(c.eTag)(promoteT3(response))(request)
      case None => NotFoundResponseT
    }
  }
}
