/*
 * Builds a full page with a hidden header and the hidden workflow panel when the object is first
 * used. run reveals both only after the panel refreshes, and openWorkflow navigates away to a
 * workflow's page.
 */
package workflow.management

import ambience.frame.{Header, ModuleInformation}
import com.alvator.jquery.Browser
import com.alvator.ui.FullPage
import monix.execution.Scheduler

object Frame {
  val header = new Header()
  val fullPage = new FullPage()
  header.hide().appendTo(fullPage)

  WorkflowPanel.hide().appendTo(fullPage)

  val mi = ModuleInformation("workflows", "Workflows", "fad fa-chart-network", None)
  header.setModuleInformation(mi)

  def run(): Unit = {
    WorkflowPanel.refreshT().map { _ =>
      header.show()
      WorkflowPanel.show()
    }.runAsyncAndForget(Scheduler.global)
  }

  def openWorkflow(id: String): Unit = {
    // "_self" loads the page in the current window, replacing this one.
    Browser.open("workflow/"+id+"/index.html", "_self")
  }
}
