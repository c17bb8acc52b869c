/*
 * Turns a circe JSON spec into a Vega view that is ready to run.
 */
package vega

import io.circe.Json
import scala.scalajs.js
import com.alvator.ui.properties.Properties.toJS

object ElxVega {

  def apply(spec: Json, viewOptions: ViewOptions): vega.View = {
    val any = toJS(spec)
    // The ast = true flag keeps expression ASTs for the interpreter that ViewOptions supplies.
    val runtime = vega.parse(any, null, js.Dynamic.literal(ast = true))
    new vega.View(runtime, viewOptions)
  }

}
