/*
 * Wraps a handler so it gets the request's form items keyed by name, with lookups that yield a
 * value only for the matching item kind.
 */
package ambience
package util

import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._

object HttpUploadHelper extends LoggingHelper2 {

  final case class FormParts(map: Map[String, FormItem]) {
    def getFile(name: String): Option[FileUploadItem] = map.get(name).flatMap(asFile)
    def getString(name: String): Option[String] = map.get(name).flatMap(asString)
  }

  def asFile(fp: FormItem): Option[FileUploadItem] = fp match {
    case fi: FileUploadItem => Some(fi)
    case _ => None
  }

  def asString(fp: FormItem): Option[String] = fp match {
    case AttributeItem(_, value) => Some(value)
    case _ => None
  }

  def route(inner: FormParts => Handler): Handler = {
    (request: GravityRequest) =>
      // When names repeat, toMap keeps the last item.
      val formParts = FormParts(request.formItems.items.map(i => i.name -> i).toMap)
      inner(formParts)(request)
  }

  /**
   * Gives the text after the last dot: "a.tar.gz" gives "gz", while "README" and ".bashrc" give
   * "".
   */
  protected def extension(filename: String): String = {
    val idx = filename.lastIndexOf('.')
    if (idx > 0)
      filename.substring(idx + 1)
    else
      ""
  }

}
