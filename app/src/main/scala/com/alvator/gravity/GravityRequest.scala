/*
 * Holds an immutable request whose unmatched path narrows through descend while path stays fixed;
 * parameter lookups fall back to form attributes, and companion factories build GET, POST and
 * DELETE requests with random ids.
 */
package com.alvator.gravity

import java.util.UUID.randomUUID
import com.alvator.gravity.Gravity._

final case class GravityRequest
(
  id: RequestId, host: Host,
  path: Path, unmatchedPath: Path,
  method: Method = Gravity.GET,
  headers: Headers = Headers(),
  parameters: Parameters = Parameters(),
  body: RequestBody = RequestBody.empty,
  queryString: String = ""
) {

  /**
   * Built from the headers only on first access, then reused.
   */
  lazy val cookies: Map[String, GravityCookie] = CookieLogic.buildCookies(headers)

  /**
   * Returns a copy with only unmatchedPath moved down by count; path keeps its full value.
   */
  def descend(count: Int = 1) = copy(unmatchedPath = unmatchedPath.descend(count))

  def formItems: FormItems =
    body match {
      case formItems: FormItems => formItems
      case _ => FormItems.empty
    }

  /**
   * Explicit parameters win; the form body is searched only when the name is absent there.
   */
  def parameter(name: String): Option[String] = parameters.get(name) orElse formParameter(name)

  /**
   * A form item that is not an AttributeItem yields None.
   */
  def formParameter(name: String): Option[String] = formItems.get(name) collect {
    case AttributeItem(_, value) => value
  }
}

object GravityRequest {

  /**
   * Both path fields start equal, so nothing has been matched yet.
   */
  def get(path: Path): GravityRequest = {
    val uuid: String = randomUUID.toString
    GravityRequest(RequestId(uuid), Host("<unknown>"), path, path)
  }

  def post(path: Path): GravityRequest = {
    val uuid: String = randomUUID.toString
    GravityRequest(RequestId(uuid), Host("<unknown>"), path, path, Gravity.POST)
  }

  def delete(path: Path): GravityRequest = {
    val uuid: String = randomUUID.toString
    GravityRequest(RequestId(uuid), Host("<unknown>"), path, path, Gravity.DELETE)
  }
}
