package ambience.framework

import ambience.module.RouteHelper
import ambience.module.UserDB.User
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.CodeLoader
import monix.eval.Task

/**
 * A module's launcher script (`elx-launcher.js`): the template filled with the user's i18n bundles
 * and parameters (RouteHelper.lookup).
 */
object ElxFrameJs {
  def apply(codeLoader: CodeLoader, template: Template, user: User): Handler = request =>
    Task(GravityResponse.javascript(template.substitute(RouteHelper.lookup(codeLoader, user, request).lift)))

  /** `ElxFrameJs(codeLoader, template)` for `withModUser(id)(...)`. */
  def apply(codeLoader: CodeLoader, template: Template): User => Handler =
    user => apply(codeLoader, template, user)

  /** The plain launcher: the ui i18n bundle and the parameters, then the page's JSLauncher. */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)
}
