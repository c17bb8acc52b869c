package workflow.designer

/**
 * Creating an instance immediately starts the designer for the given workflow.
 */
class JSLauncher(workflowId: String) {
  Frame.run(workflowId)
}
