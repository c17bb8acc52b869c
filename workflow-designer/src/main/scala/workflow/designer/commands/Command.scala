package workflow.designer.commands

import workflow.designer.WebApplication

trait Command extends com.alvator.arch.cmd.Command {
  def silent: Boolean
  
  // Silent commands go through the silent state update
  val updateState = if (silent) WebApplication.updateStateSilently _ else WebApplication.updateState _ 
}
