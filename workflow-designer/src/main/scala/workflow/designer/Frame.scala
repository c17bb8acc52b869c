/*
 * Builds the designer page layout when the object is first used, then starts the application for
 * one workflow. Panels are wrapped in header-footer containers, handed to the web framework and
 * styled through its root div; run initializes the full page before running WebApplication and
 * shows any Left message as an alert.
 */
package workflow.designer

import ambience.frame.Global
import ambience.frame.Header
import ambience.frame.ModuleInformation
import com.alvator.ui.FullPage
import com.alvator.ui.HeaderFooterPanel
import com.alvator.ui.WebFramework
import com.alvator.jquery.Alert
import monix.execution.Scheduler
import org.querki.jquery.JQuery
import ambience.Hyperlink

object Frame {
  val header    = new Header()
  val leftTop   = new panels.ActionToolBarPanel()
  val left      = new panels.LeftPanel()
  val rightTop  = new panels.RightHeaderPanel()
  val center    = new panels.CenterPanel()
  val leftFooter = new panels.StatusBarPanel()
  val leftHF = new HeaderFooterPanel("left-hf", Some(leftTop), left, Some(leftFooter)).withNoXScroll

  val centerHF = new HeaderFooterPanel("center-hf", None, center, None).withNoXScroll.withNoYScroll

  val webFramework = WebFramework(Some(header), Some(leftHF), centerHF, None, None)
  val d: JQuery    = webFramework.fullPage.div

  // These lookups search the framework's div, so they must follow its construction.
  d.find(".wf-hf-header").addClass("elx-panel dark-text")
  d.find(".wf-left").addClass("elx-panel dark-text")
  d.find(".wf-right").addClass("elx-panel dark-text")
  d.find(".wf-footer").addClass("elx-panel dark-text")
  d.find(".wf-center").addClass("elx-panel dark-text")

  import scalajs.js.Any.jsArrayOps
  val optHyperlink: Option[Hyperlink] = {
    // The workflows link appears only for users holding the mod-workflows privilege.
    if (Global.elx.parameters.privileges.contains("mod-workflows"))
      Some(Hyperlink("Workflows", "workflows/index.html"))
    else None
  }
  val mi = ModuleInformation("workflow", "", "fad fa-chart-network", optHyperlink)
  header.setModuleInformation(mi)

  def run(workflowId: String): Unit = {
    val task = for {
      _ <- FullPage.initT()
      _ <- WebApplication.run(workflowId).map {
        case Right(_)  => ()
        case Left(msg) => Alert(msg)
      }
    } yield ()

    // Starts the task without waiting, so run returns before the page is ready.
    task.runAsyncAndForget(Scheduler.global)
  }
}
