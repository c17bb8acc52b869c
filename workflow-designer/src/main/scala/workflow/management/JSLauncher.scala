/*
 * Constructing a JSLauncher calls Frame.run() from its constructor.
 */
package workflow.management

class JSLauncher {
  Frame.run()
}
