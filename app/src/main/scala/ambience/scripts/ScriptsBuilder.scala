/*
 * Builds JavaScript source that registers each distinct snippet as a function on
 * window.elx.scripts under its ScriptCodeId. Each function runs the snippet as its body, with the
 * caller's this. toString adds a run dispatcher that looks up a function by id and applies it to a
 * given this and argument array.
 */
package ambience
package scripts

import com.alvator.arch._

import scala.collection._

class ScriptsBuilder {
  private val buffer = new StringBuffer()
  private val seen = new mutable.HashSet[String]()

  buffer.append(
    """window.elx.scripts = {}
      |""".stripMargin
  )

  def addScript(code: String, params: List[String], comment: Option[String] = None): Unit = {
    val codeId = ScriptCodeId(code)
    // Only the code decides the id, so re-adding the same code with other params or comment keeps
    // the first version.
    if (!seen.contains(codeId)) {
      seen += codeId
      buffer.append("window.elx.scripts." + codeId + " = function(" + params.mkString(",") + ") {")
      comment.map(s => buffer.append("\n    /* " + s + " */"))
      buffer.append(
        s"""
           |    const fn = function() {
           |      $code
           |    }
           |    return fn.call(this);
           |  }
           |""".stripMargin
      )
    }
  }

  override def toString: String = {
    buffer.toString + (
      """window.elx.scripts.run = function(codeId, thiz, params) {
        |  return window.elx.scripts[codeId].apply(thiz,params);
        |}
        |""".stripMargin
    )
  }

}
